package com.belsatra.sdk.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import graph.GraphOuterClass;

/**
 * The graph of a site: the nodes of all its floors, joined by their edges.
 */
public class BEGraph {

    private final Map<String, BENode> nodes = new LinkedHashMap<>();
    private final List<GraphOuterClass.Edge> edges = new ArrayList<>();
    private BESite beSite;

    public void setSite(BESite beSite) {
        this.beSite = beSite;
    }

    public BESite getBeSite() {
        return beSite;
    }

    /**
     * Adds the nodes of one floor; its edges are linked by {@link #initGraph()}.
     */
    public void init(GraphOuterClass.Graph graph) {
        for (GraphOuterClass.Node node : graph.getNodesList()) {
            nodes.put(node.getId(), new BENode(node, graph.getFloorId()));
        }
        edges.addAll(graph.getEdgesList());
    }

    /**
     * Links the edges of every floor both ways, those between floors too; call it once every
     * floor is in.
     */
    public void initGraph() {
        for (GraphOuterClass.Edge edge : edges) {
            BENode from = nodes.get(edge.getFrom());
            BENode to = nodes.get(edge.getTo());
            from.getNeighbours().add(to);
            to.getNeighbours().add(from);
        }
        edges.clear();
    }

    /**
     * @return the points, floor by floor in the site's order
     */
    public List<BEPoint> getPoints() {
        List<BEPoint> points = new ArrayList<>();
        for (BEFloor floor : beSite.getFloors()) {
            for (BENode node : nodes.values()) {
                if (node.getFloorId() == floor.getFloorId()) {
                    points.add(node.getPoint());
                }
            }
        }
        return points;
    }

    public BEPoint getPoint(String id) {
        BENode node = nodes.get(id);
        return node == null ? null : node.getPoint();
    }

    public BENode getNode(String id) {
        return nodes.get(id);
    }

    public int getFloorId(BEPoint point) {
        return nodes.get(point.getId()).getFloorId();
    }

    public Set<String> getBeaconUuid() {
        return nodes.values().stream().filter(node -> node.getBeacon() != null)
                .map(node -> node.getBeacon().getUuid()).collect(Collectors.toSet());
    }

    /**
     * @return the graph's beacon that sends these iBeacon ids, or null
     */
    public BEBeacon getBeacon(String uuid, int major, int minor) {
        for (BENode node : nodes.values()) {
            if (node.getBeacon() != null && node.getBeacon().matches(uuid, major, minor)) {
                return node.getBeacon();
            }
        }
        return null;
    }
}
