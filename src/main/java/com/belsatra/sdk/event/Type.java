package com.belsatra.sdk.event;

/**
 * What an {@link Event} reports.
 */
public enum Type {
    BEACON_DETECTED, POINT_SELECTED_ON_MAP, MAP_RENDER_COMPLETED, PROTOCOL_BUFFER_READ
}
