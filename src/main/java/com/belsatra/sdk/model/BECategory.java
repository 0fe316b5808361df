package com.belsatra.sdk.model;

/**
 * The category of a point, such as "lift".
 */
public class BECategory {

    private final String name;

    public BECategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
