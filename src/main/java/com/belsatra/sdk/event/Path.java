package com.belsatra.sdk.event;

/**
 * The channels of the {@link EventBus}.
 */
public enum Path {
    MAP, PB, BEACON
}
