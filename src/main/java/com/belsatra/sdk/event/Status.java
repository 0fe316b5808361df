package com.belsatra.sdk.event;

/**
 * Whether an {@link Event} reports a success or a failure.
 */
public enum Status {
    SUCCESS, FAILURE
}
