package com.belsatra.sdk.map;

import com.belsatra.sdk.beacon.BEBeaconTracker;
import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.model.BECurrentPosition;
import com.belsatra.sdk.model.BEFloor;
import com.belsatra.sdk.model.BEGraph;
import com.belsatra.sdk.model.BENode;
import com.belsatra.sdk.model.BEPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

/**
 * The shortest route over the site graph from the source through each waypoint to the
 * destination, cut into one {@link BEFloorRoute} per run of nodes on one floor.
 */
public class BERoute {

    private final BERouteRequest request;
    private final boolean routeWithBeacon;
    private final List<BEFloor> floors;
    private final List<BEFloorRoute> routes = new ArrayList<>();
    private final List<BEBeaconTracker> trackers = new ArrayList<>();
    private boolean routingFailed;

    public BERoute(BERouteRequest request, boolean routeWithBeacon, List<BEFloor> floors) {
        this.request = request;
        this.routeWithBeacon = routeWithBeacon;
        this.floors = floors;
    }

    /**
     * Computes the route; an unknown point or one that no path reaches fails it.
     */
    public void getRoute() {
        BEGraph graph = BEConfig.getInstance().getGraph();
        List<BEPoint> stops = new ArrayList<>();
        stops.add(request.getSource());
        if (request.getWayPoints() != null) {
            stops.addAll(request.getWayPoints());
        }
        stops.add(request.getDestination());
        List<BENode> path = new ArrayList<>();
        for (BEPoint stop : stops) {
            BENode node = graph.getNode(stop.getId());
            List<BENode> leg = node == null ? null : path.isEmpty() ? Collections.singletonList(node) : shortestPath(path.remove(path.size() - 1), node);
            if (leg == null) {
                routingFailed = true;
                return;
            }
            path.addAll(leg);
        }
        int start = 0;
        for (int i = 1; i <= path.size(); i++) {
            if (i == path.size() || path.get(i).getFloorId() != path.get(start).getFloorId()) {
                int floorId = path.get(start).getFloorId();
                BEFloor floor = floors.stream().filter(f -> f.getFloorId() == floorId).findFirst().orElse(null);
                routes.add(new BEFloorRoute(path.subList(start, i), floor, start == 0));
                start = i;
            }
        }
        if (routeWithBeacon) {
            for (BEFloorRoute floorRoute : routes) {
                for (BENode node : floorRoute.getNodes()) {
                    if (node.getBeacon() != null) {
                        trackers.add(new BEBeaconTracker(floorRoute, node, node == path.get(0), node == path.get(path.size() - 1)));
                    }
                }
            }
        }
    }

    /**
     * Dijkstra over the graph, an edge as long as the distance between its nodes.
     *
     * @return the nodes from one to the other, or null when no path joins them
     */
    private static List<BENode> shortestPath(BENode from, BENode to) {
        Map<BENode, Double> distances = new HashMap<>();
        Map<BENode, BENode> previous = new HashMap<>();
        PriorityQueue<BENode> queue = new PriorityQueue<>(Comparator.comparingDouble(distances::get));
        distances.put(from, 0.0);
        queue.add(from);
        while (!queue.isEmpty() && queue.peek() != to) {
            BENode node = queue.poll();
            for (BENode neighbour : node.getNeighbours()) {
                double distance = distances.get(node) + node.distanceTo(neighbour);
                if (distance < distances.getOrDefault(neighbour, Double.MAX_VALUE)) {
                    queue.remove(neighbour);
                    distances.put(neighbour, distance);
                    previous.put(neighbour, node);
                    queue.add(neighbour);
                }
            }
        }
        if (!distances.containsKey(to)) {
            return null;
        }
        LinkedList<BENode> path = new LinkedList<>();
        for (BENode node = to; node != null; node = previous.get(node)) {
            path.addFirst(node);
        }
        return path;
    }

    public boolean isRoutingFailed() {
        return routingFailed;
    }

    public boolean routeAvailable() {
        return !routingFailed && !routes.isEmpty();
    }

    public List<BEFloorRoute> getRoutes() {
        return routes;
    }

    public List<BERouteFloor> getBeRouteFloors() {
        return new ArrayList<>(routes);
    }

    public BEFloorRoute getSourceFloor() {
        return routes.get(0);
    }

    /**
     * @return the floor route after that one, or null after the last
     */
    public BEFloorRoute getNextFloor(BEFloorRoute floorRoute) {
        return BEFloorRoute.at(routes, routes.indexOf(floorRoute) + 1);
    }

    public String getSourceName() {
        return request.getSource().getName();
    }

    public String getDestinationName() {
        return request.getDestination().getName();
    }

    /**
     * @return whether the floor route has a line to draw, two nodes or more
     */
    public static boolean canDrawRoute(BEFloorRoute floorRoute) {
        return floorRoute.getNodes().size() > 1;
    }

    /**
     * @return the floor routes on that floor, a JSON array of GeoJSON LineStrings
     */
    public String getRoutePreviewJson(int floorId) {
        return routes.stream().filter(floorRoute -> floorRoute.getFloorId() == floorId)
                .map(BEFloorRoute::getRouteJson).collect(Collectors.joining(",", "[", "]"));
    }

    public boolean isBeaconAvailableOnRoute() {
        return !trackers.isEmpty();
    }

    /**
     * @return the tracker of the route's first beacon, or null
     */
    public BEBeaconTracker getFirstRouteBeacon() {
        return BEFloorRoute.at(trackers, 0);
    }

    public boolean isBeaconPresentInCurrentRoute(BECurrentPosition position) {
        return indexOf(position) >= 0;
    }

    /**
     * @return the tracker at the position, or null
     */
    public BEBeaconTracker getCurrentRouteBeacon(BECurrentPosition position) {
        return BEFloorRoute.at(trackers, indexOf(position));
    }

    /**
     * @return the tracker after the one at the position, or null
     */
    public BEBeaconTracker getNextRouteBeacon(BECurrentPosition position) {
        int index = indexOf(position);
        return index < 0 ? null : BEFloorRoute.at(trackers, index + 1);
    }

    private int indexOf(BECurrentPosition position) {
        for (int i = 0; i < trackers.size(); i++) {
            BENode node = trackers.get(i).getNode();
            if (node.getFloorId() == position.getFloorId() && node.getPoint().getId().equals(position.getPointId())) {
                return i;
            }
        }
        return -1;
    }
}
