/*
 * Ties one beacon-carrying node of a floor route to the step at that node and to a single role,
 * then answers route questions for it by delegating to the floor route. BERoute builds one per
 * beacon node and passes whether the node is the whole route's first or last node.
 */
package com.belsatra.sdk.beacon;

import com.belsatra.sdk.map.BEFloorRoute;
import com.belsatra.sdk.map.BERoute;
import com.belsatra.sdk.model.BENode;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BEStep;

/**
 * A beacon node on a route, with its one role there.
 */
public class BEBeaconTracker {

    private enum Role { SOURCE, DESTINATION, FLOOR_END, FLOOR_START, INTERMEDIATE }

    private final BEFloorRoute floorRoute;
    private final BENode node;
    private final BEStep deviation;
    private final Role role;

    public BEBeaconTracker(BEFloorRoute floorRoute, BENode node, boolean source, boolean destination) {
        this.floorRoute = floorRoute;
        this.node = node;
        this.deviation = floorRoute.getStep(node);
        // Roles are checked in order, so a node that is both source and destination is only
        // SOURCE, and the source or destination flag wins over the step's isLast or isFirst; a
        // step that is both last and first on its floor becomes FLOOR_END.
        this.role = source ? Role.SOURCE : destination ? Role.DESTINATION : deviation.isLast() ? Role.FLOOR_END
                : deviation.isFirst() ? Role.FLOOR_START : Role.INTERMEDIATE;
    }

    public BENode getNode() {
        return node;
    }

    public String getName() {
        return node.getPoint().getName();
    }

    public BEStep getDeviation() {
        return deviation;
    }

    public BEPoint getStartPoint() {
        return floorRoute.getStartPoint();
    }

    public BEPoint getEndPoint() {
        return floorRoute.getEndPoint();
    }

    public String getRouteJson() {
        return floorRoute.getRouteJson();
    }

    public double getInitialRotationAngle() {
        return floorRoute.getInitialRotationAngle();
    }

    public boolean canDrawRoute() {
        return BERoute.canDrawRoute(floorRoute);
    }

    public boolean isSource() {
        return role == Role.SOURCE;
    }

    public boolean isDestination() {
        return role == Role.DESTINATION;
    }

    public boolean isFloorEnd() {
        return role == Role.FLOOR_END;
    }

    public boolean isFloorStart() {
        return role == Role.FLOOR_START;
    }

    public boolean isIntermediateNode() {
        return role == Role.INTERMEDIATE;
    }
}
