package com.belsatra.sdk.map;

/**
 * The errors the SDK reports.
 */
public enum BEErrorCode {
    INVALID_LICENSE_KEY, UNAUTHORIZED, NOT_AUTHENTICATED, NETWORK_ERROR, MAP_ERROR
}
