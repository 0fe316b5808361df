package com.belsatra.sdk.exception;

/**
 * Thrown when no beacon is available for navigation.
 */
public class BeaconNotFoundException extends Exception {
}
