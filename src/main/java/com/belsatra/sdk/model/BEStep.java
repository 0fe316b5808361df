package com.belsatra.sdk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node of a floor route, with the turn made there and the legs around it.
 */
public class BEStep {

    /**
     * A turn within this many degrees counts as going straight.
     */
    private static final double STRAIGHT_LIMIT = 30;

    public enum State { LEFT, RIGHT, STRAIGHT }

    private final List<BENode> nodes;
    private final int index;

    public BEStep(List<BENode> nodes, int index) {
        this.nodes = nodes;
        this.index = index;
    }

    public boolean isFirst() {
        return index == 0;
    }

    public boolean isLast() {
        return index == nodes.size() - 1;
    }

    public BEPoint getCurrentPoint() {
        return nodes.get(index).getPoint();
    }

    public BECurrentPosition getCurrentPosition() {
        return new BECurrentPosition(getCurrentPoint());
    }

    /**
     * The leg leaving the node; the last node keeps the leg arriving.
     */
    private List<BENode> leg() {
        int from = isLast() ? Math.max(index - 1, 0) : index;
        return nodes.subList(from, Math.min(from + 2, nodes.size()));
    }

    /**
     * @return the bearing of the step's leg, in degrees clockwise from north
     */
    public double getRotationAngle() {
        List<BENode> leg = leg();
        return leg.size() < 2 ? 0 : leg.get(0).bearingTo(leg.get(1));
    }

    public String rotationGeoJson() {
        return lineString(leg());
    }

    public String reverseRotationGeoJson() {
        List<BENode> leg = new ArrayList<>(leg());
        Collections.reverse(leg);
        return lineString(leg);
    }

    public String coveredPathGeoJson() {
        return lineString(nodes.subList(0, index + 1));
    }

    public String pathTobeCoveredGeoJson() {
        return lineString(nodes.subList(index, nodes.size()));
    }

    /**
     * @return the leg leaving the node
     */
    public String arrowGeoJson() {
        return lineString(nodes.subList(index, Math.min(index + 2, nodes.size())));
    }

    /**
     * @return the turn from the leg arriving to the leg leaving; STRAIGHT at the ends
     */
    public State getState() {
        if (isFirst() || isLast()) {
            return State.STRAIGHT;
        }
        BENode node = nodes.get(index);
        double turn = (node.bearingTo(nodes.get(index + 1)) - nodes.get(index - 1).bearingTo(node) + 540) % 360 - 180;
        return Math.abs(turn) <= STRAIGHT_LIMIT ? State.STRAIGHT : turn > 0 ? State.RIGHT : State.LEFT;
    }

    /**
     * @return the nodes as a GeoJSON LineString
     */
    public static String lineString(List<BENode> nodes) {
        StringBuilder json = new StringBuilder("{\"type\":\"LineString\",\"coordinates\":[");
        for (int i = 0; i < nodes.size(); i++) {
            BEPoint point = nodes.get(i).getPoint();
            json.append(i == 0 ? "[" : ",[").append(point.getLng()).append(',').append(point.getLat()).append(']');
        }
        return json.append("]}").toString();
    }

    @Override
    public String toString() {
        return "BEStep{" + getCurrentPoint().getName() + ", " + getState() + ", " + getRotationAngle() + "}";
    }
}
