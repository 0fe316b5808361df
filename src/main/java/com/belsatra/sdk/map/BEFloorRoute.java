package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEFloor;
import com.belsatra.sdk.model.BENode;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BEStep;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of route nodes on one floor, walked step by step.
 */
public class BEFloorRoute implements BERouteFloor {

    private final List<BENode> nodes;
    private final BEFloor floor;
    private final boolean source;
    private final List<BEStep> steps = new ArrayList<>();

    public BEFloorRoute(List<BENode> nodes, BEFloor floor, boolean source) {
        this.nodes = nodes;
        this.floor = floor;
        this.source = source;
        for (int i = 0; i < nodes.size(); i++) {
            steps.add(new BEStep(nodes, i));
        }
    }

    @Override
    public int getFloorId() {
        return floor.getFloorId();
    }

    public BEFloor getFloor() {
        return floor;
    }

    public List<BENode> getNodes() {
        return nodes;
    }

    public boolean isSource() {
        return source;
    }

    public BENode getStartNode() {
        return nodes.get(0);
    }

    public BENode getEndNode() {
        return nodes.get(nodes.size() - 1);
    }

    public BEPoint getStartPoint() {
        return getStartNode().getPoint();
    }

    public BEPoint getEndPoint() {
        return getEndNode().getPoint();
    }

    public String getRouteJson() {
        return BEStep.lineString(nodes);
    }

    /**
     * @return the last leg
     */
    public String arrowGeoJson() {
        return BEStep.lineString(nodes.subList(Math.max(nodes.size() - 2, 0), nodes.size()));
    }

    public double getInitialRotationAngle() {
        return getFirst().getRotationAngle();
    }

    public BEStep getFirst() {
        return steps.get(0);
    }

    /**
     * @return the step after that one, or null past the end
     */
    public BEStep getNext(BEStep step) {
        return at(steps, steps.indexOf(step) + 1);
    }

    /**
     * @return the step before that one, or null before the start
     */
    public BEStep getPrevious(BEStep step) {
        return at(steps, steps.indexOf(step) - 1);
    }

    /**
     * @return the list's element at that index, or null outside the list
     */
    static <T> T at(List<T> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public BEStep getStep(BENode node) {
        return at(steps, nodes.indexOf(node));
    }
}
