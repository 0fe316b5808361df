/*
 * Records a graph point as a position, copying its id, floor and coordinates when it is built. The
 * beacon constructor takes the floor from the beacon's node. The point constructor looks the floor
 * up in the configured graph, so that graph must already hold the point. Equality uses only the
 * point id and the floor.
 */
package com.belsatra.sdk.model;

import com.belsatra.sdk.config.BEConfig;

import java.util.Objects;

/**
 * A position on the map: a point of the graph and its floor.
 */
public class BECurrentPosition {

    private final String pointId;
    private final int floorId;
    private final double lat;
    private final double lng;

    public BECurrentPosition(BEBeacon beacon) {
        this(beacon.getNode().getPoint(), beacon.getNode().getFloorId());
    }

    public BECurrentPosition(BEPoint point) {
        // The graph looks up the point's node by id, so a point the graph lacks has no node to
        // read a floor from and fails here.
        this(point, BEConfig.getInstance().getGraph().getFloorId(point));
    }

    private BECurrentPosition(BEPoint point, int floorId) {
        this.pointId = point.getId();
        this.floorId = floorId;
        this.lat = point.getLat();
        this.lng = point.getLng();
    }

    public String getPointId() {
        return pointId;
    }

    public int getFloorId() {
        return floorId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BECurrentPosition)) return false;
        BECurrentPosition that = (BECurrentPosition) o;
        return floorId == that.floorId && pointId.equals(that.pointId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal positions always give equal
        // hashes.
        return Objects.hash(pointId, floorId);
    }
}
