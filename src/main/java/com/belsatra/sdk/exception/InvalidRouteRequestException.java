package com.belsatra.sdk.exception;

/**
 * Thrown when no route joins the requested points.
 */
public class InvalidRouteRequestException extends Exception {
}
