/*
 * Holds the fixed inputs of one route query: source, destination, optional waypoints and an
 * accessible flag. BERoute visits the waypoints in list order between source and destination, and
 * treats a null list as no waypoints.
 */
package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEPoint;

import java.util.List;

/**
 * The points a route is asked for.
 */
public class BERouteRequest {

    private final BEPoint source;
    private final BEPoint destination;
    private final List<BEPoint> wayPoints;
    private final boolean accessible;

    public BERouteRequest(BEPoint source, BEPoint destination, List<BEPoint> wayPoints, boolean accessible) {
        this.source = source;
        this.destination = destination;
        this.wayPoints = wayPoints;
        this.accessible = accessible;
    }

    public BEPoint getSource() {
        return source;
    }

    public BEPoint getDestination() {
        return destination;
    }

    public List<BEPoint> getWayPoints() {
        return wayPoints;
    }
}
