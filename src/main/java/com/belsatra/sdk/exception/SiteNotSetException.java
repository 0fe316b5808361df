package com.belsatra.sdk.exception;

/**
 * Thrown when no site is set on the map.
 */
public class SiteNotSetException extends Exception {
}
