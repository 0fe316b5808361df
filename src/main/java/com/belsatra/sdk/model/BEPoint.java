/*
 * Holds a site point as a value: its id, name, category and coordinates are set once in the
 * constructor and have no setters. The static lookup turns a position back into the configured
 * graph's point by id.
 */
package com.belsatra.sdk.model;

import com.belsatra.sdk.config.BEConfig;

/**
 * A named point of a site.
 */
public class BEPoint {

    private final String id;
    private final String name;
    private final BECategory category;
    /**
     * These are degrees; BENode computes distance and bearing from them, and BEStep writes them
     * into GeoJSON in longitude, latitude order.
     */
    private final double lat;
    private final double lng;

    public BEPoint(String id, String name, BECategory category, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * @return the graph's point at the position
     */
    public static BEPoint currentLocationPoint(BECurrentPosition position) {
        // Returns null when the graph has no node with the position's point id.
        return BEConfig.getInstance().getGraph().getPoint(position.getPointId());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BECategory getCategory() {
        return category;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
