package com.belsatra.sdk.map;

/**
 * The part of a route on one floor, as {@link BEMapFragment#getRoute} returns it.
 */
public interface BERouteFloor {

    int getFloorId();
}
