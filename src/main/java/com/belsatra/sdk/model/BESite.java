package com.belsatra.sdk.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A site of the be.co API: a building with its floors.
 */
public class BESite {

    private String identifier;
    private String name;
    private JsonObject properties;
    private List<BEFloor> floors;

    public String getIdentifier() {
        return identifier;
    }

    public List<BEFloor> getFloors() {
        return floors;
    }

    public void setFloors(List<BEFloor> floors) {
        this.floors = floors;
    }

    /**
     * @return the floor with that id, or null
     */
    public BEFloor getFloor(int floorId) {
        return floors.stream().filter(floor -> floor.getFloorId() == floorId).findFirst().orElse(null);
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * @return the site's properties as JSON text
     */
    public String getProperties() {
        return String.valueOf(properties);
    }

    /**
     * @return whether every floor holds its graph
     */
    public boolean didFloorGraphLoaded() {
        return floors.stream().allMatch(floor -> floor.floorGraph != null);
    }
}
