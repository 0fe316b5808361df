package com.belsatra.sdk.model;

import java.util.ArrayList;
import java.util.List;

import graph.GraphOuterClass;

/**
 * A node of the site graph: a point on a floor, its beacon if any, and its neighbours.
 */
public class BENode {

    private static final double METRES_PER_DEGREE = 111_320;

    private final BEPoint point;
    private final int floorId;
    private final BEBeacon beacon;
    private final List<BENode> neighbours = new ArrayList<>();

    public BENode(GraphOuterClass.Node node, int floorId) {
        this.point = new BEPoint(node.getId(), node.getName(), new BECategory(node.getCategory()), node.getLat(), node.getLng());
        this.floorId = floorId;
        this.beacon = node.hasBeacon() ? new BEBeacon(node.getBeacon(), this) : null;
    }

    public BEPoint getPoint() {
        return point;
    }

    public int getFloorId() {
        return floorId;
    }

    public BEBeacon getBeacon() {
        return beacon;
    }

    public List<BENode> getNeighbours() {
        return neighbours;
    }

    /**
     * @return the distance in metres, on a plane, which is close enough within a site
     */
    public double distanceTo(BENode other) {
        double x = (other.point.getLng() - point.getLng()) * Math.cos(Math.toRadians(point.getLat()));
        double y = other.point.getLat() - point.getLat();
        return Math.hypot(x, y) * METRES_PER_DEGREE;
    }

    /**
     * @return the initial bearing towards the other node, in degrees clockwise from north
     */
    public double bearingTo(BENode other) {
        double lat1 = Math.toRadians(point.getLat());
        double lat2 = Math.toRadians(other.point.getLat());
        double dLng = Math.toRadians(other.point.getLng() - point.getLng());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
