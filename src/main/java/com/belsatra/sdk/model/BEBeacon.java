/*
 * Keeps the iBeacon identity read from a graph beacon message together with the node it sits at,
 * so that a heard uuid, major and minor can be traced back to a place; BENode builds it and passes
 * itself as the node.
 */
package com.belsatra.sdk.model;

import graph.GraphOuterClass;

/**
 * A BLE beacon placed at a node of the graph.
 */
public class BEBeacon {

    private final String uuid;
    private final int major;
    private final int minor;
    private final BENode node;

    public BEBeacon(GraphOuterClass.Beacon beacon, BENode node) {
        this.uuid = beacon.getUuid();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.node = node;
    }

    public String getUuid() {
        return uuid;
    }

    public BENode getNode() {
        return node;
    }

    /**
     * The UUID is compared without regard to case, while major and minor must be exactly equal.
     */
    public boolean matches(String uuid, int major, int minor) {
        return this.uuid.equalsIgnoreCase(uuid) && this.major == major && this.minor == minor;
    }
}
