/*
 * Runs the SDK end to end under Robolectric. Each test starts the local API server, configures the
 * SDK with a proxy app that records every callback as a string, and then drives the map view while
 * Host plays the page and the BLE radio. The assertions check three outputs: the reports list of
 * callbacks, the scripts the WebView received, and the guidance text over the map. The scripts
 * list is static and shared with the WebView shadow, so it is cleared before each test, and again
 * partway through, so that indexes count from a known point.
 */
package com.belsatra.sdk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.TextView;

import com.belsatra.sdk.Host;
import com.belsatra.sdk.credentialprovider.BeCoCredentialProvider;
import com.belsatra.sdk.exception.BeaconNotFoundException;
import com.belsatra.sdk.exception.InvalidRouteRequestException;
import com.belsatra.sdk.exception.SiteNotSetException;
import com.belsatra.sdk.model.BENode;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BESite;
import com.belsatra.sdk.model.BEStep;
import com.google.gson.Gson;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import graph.GraphOuterClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The SDK's jobs, run as an app runs them against the API server's stand-in, the test playing
 * the page and the radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class BeCoSdkTest {

    /**
     * The local server is started with this token; a request with any other token is refused, as
     * the wrong-token test shows.
     */
    static final String TOKEN = "test-token";

    /**
     * Callbacks in the order they arrive, such as "onLoadFinished hq" or "onMapLoaded".
     */
    final List<String> reports = new ArrayList<>();
    /**
     * The list survives from one test to the next, so startServer clears it.
     */
    final List<String> scripts = Host.RecordingWebView.scripts;
    List<BESite> sites;
    /**
     * The proxy reads this on every getToken call, which lets each test choose the bearer token.
     */
    String token;
    BEMapFragment map;

    /**
     * The app's credentials, callbacks and listeners.
     */
    interface App extends BeCoCredentialProvider, BEValidateCallback, BESiteCallback, OnMapReadyCallback, OnPointClickListener,
            OnCurrentLocationChangeListener, OnNavigationListener, OnReRouteClickListener {
    }

    /**
     * Reports each callback as "method argument".
     */
    final App app = (App) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{App.class}, (proxy, method, args) -> {
        // Getters answer directly: getToken with the token field, and any other getter, such as
        // getLicenseKey, with a fixed licence string.
        if (method.getName().startsWith("get")) {
            return method.getName().equals("getToken") ? token : "app-licence";
        }
        Object argument = args == null ? "" : args[0];
        // For the site-list callback, the test keeps the sites for later use and reports the first
        // site's identifier instead of the whole list.
        if (argument instanceof List) {
            sites = (List<BESite>) argument;
            argument = sites.get(0).getIdentifier();
        }
        // Points are reported by id, and trim removes the trailing space left by a callback with
        // no arguments; for example, onPointClick with g-cafe becomes "onPointClick g-cafe".
        reports.add((method.getName() + " " + (argument instanceof BEPoint ? ((BEPoint) argument).getId() : argument)).trim());
        return null;
    });

    @Before
    public void startServer() throws Exception {
        Host.startServer(TOKEN);
        scripts.clear();
    }

    @After
    public void stopServer() {
        Host.stopServer();
    }

    /**
     * Configures the SDK and asks for the sites, as an app does.
     */
    void configureAndGetSites(String token) throws InterruptedException {
        BeCo beCo = BeCo.init();
        this.token = token;
        beCo.configure(Robolectric.buildActivity(Activity.class).get(), app, app);
        beCo.getSites(null, app);
        // Waits until at least two reports arrive, such as the licence outcome and the site list;
        // waitFor stops after five seconds without failing the test.
        Host.waitFor(() -> reports.size() >= 2);
    }

    /**
     * An activity showing a map view, before any site is set.
     */
    BEMapFragment newMap() throws InterruptedException {
        configureAndGetSites(TOKEN);
        // setup() takes the activity through its lifecycle, so the map view is attached to a
        // resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new BEMapFragment(activity);
        activity.setContentView(map);
        // Everything is registered before any site is set, so every event of a later setSite is
        // reported.
        map.getMapAsync(activity, app);
        map.setOnPointClickListener(app);
        map.setOnCurrentLocationChangeListener(app);
        map.setOnNavigationListener(app);
        map.setOnReRouteClickListener(app);
        return map;
    }

    /**
     * A map view with the stand-in's site loaded, the page played.
     */
    BEMapFragment loadMap() throws InterruptedException {
        newMap().setSite(sites.get(0));
        // playPage finishes loading the page and reports the map as drawn; the init and marker
        // scripts follow from this.
        Host.playPage(map);
        return map;
    }

    BEPoint point(String id) throws Exception {
        // Looks the point up in the map's own list rather than building one, so an unknown id
        // gives null.
        return map.getPoints().stream().filter(point -> point.getId().equals(id)).findFirst().orElse(null);
    }

    String guidance() {
        return ((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString();
    }

    boolean sent(String script) {
        // Matches on the start only, because the scripts carry JSON payloads that are too long to
        // compare whole.
        return scripts.stream().anyMatch(s -> s.startsWith(script));
    }

    @Test
    public void configureEndsInTheLicenceRefusalAndSitesAreListed() throws Exception {
        // The server refuses the app's licence, so configure ends in an error, yet the site list
        // still arrives.
        configureAndGetSites(TOKEN);
        assertEquals("1.9", BeCo.getSDKVersion());
        assertTrue(reports.contains("onError INVALID_LICENSE_KEY"));
        assertTrue(reports.contains("onLoadFinished hq"));
    }

    @Test
    public void sitesWithAWrongTokenAreNotAuthenticated() throws Exception {
        configureAndGetSites("wrong-token");
        assertTrue(reports.contains("onError NOT_AUTHENTICATED"));
    }

    @Test
    public void aSiteLoadsWithItsPoints() throws Exception {
        newMap();
        // Points cannot be read before a site is set.
        assertThrows(SiteNotSetException.class, map::getPoints);
        map.setSite(sites.get(0));
        Host.playPage(map);
        // The first script sends the site JSON and ends with a zoom option; the second places the
        // markers, starting with g-entrance.
        assertTrue(scripts.get(0).startsWith("init('{\"identifier\":\"hq\",\"name\":\"Head office\""));
        assertTrue(scripts.get(0).endsWith(",'{\"zoom\":19}')"));
        assertTrue(scripts.get(1).startsWith("setMarkers('[{\"id\":\"g-entrance\""));
        assertTrue(reports.contains("onMapLoaded"));
        // Child 0 is the WebView that Host reads; child 1 is the widget.
        assertTrue(map.getChildAt(1) instanceof BEWidget);
        // The nine points are listed floor by floor in the site's order, so g-entrance comes
        // first.
        assertEquals(9, map.getPoints().size());
        assertEquals("g-entrance", map.getPoints().get(0).getId());
    }

    @Test
    public void aSiteTheServerDoesNotKnowIsAMapError() throws Exception {
        // A site built from JSON that has only an identifier the server does not serve.
        newMap().setSite(new Gson().fromJson("{\"identifier\":\"nowhere\"}", BESite.class));
        // The refusal arrives asynchronously as a map error, so the test waits for it.
        Host.waitFor(() -> reports.contains("onMapError UNAUTHORIZED"));
        assertTrue(reports.contains("onMapError UNAUTHORIZED"));
    }

    @Test
    public void pointsAreClickedAndSelected() throws Exception {
        loadMap();
        Host.page(map).onPointSelected("g-cafe");
        assertTrue(reports.contains("onPointClick g-cafe"));
        scripts.clear();
        map.selectPoint(point("f1-office"));
        Host.idle();
        // Selecting a point on another floor first changes floor, then redraws that floor's
        // markers and marks the point; script 2 is not checked.
        assertEquals("changeFloor('101')", scripts.get(0));
        assertTrue(scripts.get(1).startsWith("setMarkers('[{\"id\":\"f1-lift\""));
        assertTrue(scripts.get(3).startsWith("setMarker('{\"id\":\"f1-office\""));
        map.clearPoint();
        Host.idle();
        assertEquals("clearSelectedPoint()", scripts.get(4));
    }

    @Test
    public void aFloorButtonChangesTheFloor() throws Exception {
        loadMap();
        scripts.clear();
        assertTrue(Host.click(map, "1"));
        assertEquals("changeFloor('101')", scripts.get(0));
        // Clicking the button labelled 1 sends only the change to floor 101 and never a change
        // back to 100.
        assertFalse(sent("changeFloor('100')"));
    }

    @Test
    public void routesCrossFloorsThroughTheWayPoints() throws Exception {
        loadMap();
        // A point that is not in the graph makes the route request invalid.
        assertThrows(InvalidRouteRequestException.class, () -> map.getRoute(point("g-entrance"), new BEPoint("nowhere", "Nowhere", null, 0, 0), null));
        // Through g-toilets the route is split into floor 100 and then floor 101, and the floor
        // 100 part holds six nodes.
        List<BERouteFloor> floors = map.getRoute(point("g-entrance"), point("f1-office"), Collections.singletonList(point("g-toilets")));
        assertEquals(2, floors.size());
        assertEquals(100, floors.get(0).getFloorId());
        assertEquals(101, floors.get(1).getFloorId());
        assertEquals(6, ((BEFloorRoute) floors.get(0)).getNodes().size());
        scripts.clear();
        map.showRouteOnFloor(101);
        Host.idle();
        assertTrue(sent("changeFloor('101')"));
        // Floor 101's preview is one LineString of three coordinates, each written longitude
        // first, as lineString does.
        assertTrue(sent("drawRoutePreview('[{\"type\":\"LineString\",\"coordinates\":[[-0.0997,51.5004],[-0.0997,51.5006],[-0.0994,51.5006]]}]')"));
        map.reset();
        Host.idle();
        assertTrue(sent("clearRoute()"));
    }

    @Test
    public void previewWalksTheStepsAndFloors() throws Exception {
        loadMap();
        map.getRoute(point("g-entrance"), point("f1-office"), null);
        map.preview();
        // Calling preview a second time must leave the walk at its first step.
        map.preview();
        assertEquals("Start at Entrance and follow the route", guidance());
        // Previous is disabled at the first step, so click reports false.
        assertFalse(Host.click(map, "Previous"));
        for (String step : new String[]{"At Corridor turn right", "At Cafe turn left", "Take the lift to the next floor"}) {
            assertTrue(Host.click(map, "Next"));
            assertEquals(step, guidance());
        }
        // Next is refused at the last step on floor 100; the Floor 1 button is what moves on to
        // the next floor.
        assertFalse(Host.click(map, "Next"));
        assertTrue(Host.click(map, "Previous"));
        assertEquals("At Cafe turn left", guidance());
        scripts.clear();
        assertTrue(Host.click(map, "Floor 1"));
        assertEquals("Leave the lift and follow the route", guidance());
        assertTrue(sent("changeFloor('101')"));
        map.exitNavigation();
        // Leaving a preview reports onPreviewEnd as the latest callback.
        assertEquals("onPreviewEnd", reports.get(reports.size() - 1));
    }

    @Test
    public void guidanceIsSpokenOnlyWithVoiceAssistance() throws Exception {
        loadMap();
        map.getRoute(point("g-entrance"), point("f1-office"), null);
        map.enableVoiceAssistance();
        map.preview();
        // This is the last TextToSpeech created, the one the map's voice assistant speaks through.
        ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Start at Entrance and follow the route", voice.getLastSpokenText());
        map.disableVoiceAssistance();
        Host.click(map, "Next");
        assertEquals("At Corridor turn right", guidance());
        // With the voice off, the new guidance is shown but the last spoken text stays the same.
        assertEquals("Start at Entrance and follow the route", voice.getLastSpokenText());
    }

    @Test
    public void aHeardBeaconMovesTheDot() throws Exception {
        loadMap();
        assertTrue(map.isInNavigationAvailable());
        scripts.clear();
        // Minor 99 matches no beacon in the graph, so nothing is sent to the page.
        Host.hear(1, 99);
        assertTrue(scripts.isEmpty());
        Host.hear(1, 2);
        // Minor 2 is the g-cafe node on floor 100: the position is set first and then moved to.
        assertTrue(scripts.get(0).startsWith("setCurrentPosition('{\"pointId\":\"g-cafe\",\"floorId\":100"));
        assertTrue(scripts.get(1).startsWith("moveToCurrentPosition('{\"pointId\":\"g-cafe\""));
        assertTrue(reports.contains("onCurrentLocation g-cafe"));
        Host.click(map, "1");
        scripts.clear();
        assertTrue(Host.click(map, "My location"));
        // After switching to floor 1, My location goes back to the position's floor, 100, in the
        // second script.
        assertEquals("changeFloor('100')", scripts.get(1));
    }

    @Test
    public void navigationGuidesAsTheRouteBeaconsAreHeard() throws Exception {
        newMap();
        // Without a site, navigate throws.
        assertThrows(BeaconNotFoundException.class, map::navigate);
        map.setSite(sites.get(0));
        Host.playPage(map);
        scripts.clear();
        map.navigate();
        Host.idle();
        // With a site but no route, navigate sends nothing.
        assertTrue(scripts.isEmpty());
        map.getRoute(point("f1-hall"), point("f1-meeting"), null);
        // A route between f1-hall and f1-meeting cannot be navigated; the map still has only its
        // two children afterwards, so no navigation view was added.
        assertThrows(BeaconNotFoundException.class, map::navigate);
        assertEquals(2, map.getChildCount());
        map.getRoute(point("g-entrance"), point("f1-office"), null);
        map.navigate();
        // A second navigate call must not change the starting guidance.
        map.navigate();
        assertEquals("Start at Entrance and go straight", guidance());
        String[] guidance = {"Start at Entrance and go straight", "Go on to Lift on the way to Office",
                "Take the Lift to the next floor", "Leave the Lift and go on to Office", "You have reached Office"};
        // Minors 1 to 5 are heard in order along the route, and each one sets the next guidance
        // line.
        for (int minor = 1; minor <= 5; minor++) {
            Host.hear(1, minor);
            assertEquals(guidance[minor - 1], guidance());
        }
        assertFalse(reports.contains("onReRouteClick g-toilets"));
        // Minor 6 is off the route and is reported as a reroute at g-toilets.
        Host.hear(1, 6);
        assertTrue(reports.contains("onReRouteClick g-toilets"));
        map.exitNavigation();
        assertTrue(reports.contains("onNavigationEnd"));
    }

    @Test
    public void onDestroyStopsTheScanAndTheEvents() throws Exception {
        loadMap();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // One scan callback is registered while the map is alive, and none after onDestroy.
        assertEquals(1, shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        map.onDestroy();
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Host.page(map).onPointSelected("g-cafe");
        // After onDestroy, clicks on the page no longer reach the app.
        assertFalse(reports.contains("onPointClick g-cafe"));
    }

    @Test
    public void aStepTurnsAndRotatesAlongItsLeg() {
        // Each pair is latitude then longitude. The legs run north, east, north, and then 0.001
        // north with 0.0003 east.
        double[][] coordinates = {{0, 0}, {0.001, 0}, {0.001, 0.001}, {0.002, 0.001}, {0.003, 0.0013}};
        List<BENode> nodes = new ArrayList<>();
        for (double[] c : coordinates) {
            nodes.add(new BENode(GraphOuterClass.Node.newBuilder().setLat(c[0]).setLng(c[1]).build(), 1));
        }
        String turns = "STRAIGHT RIGHT LEFT STRAIGHT STRAIGHT";
        // Each step's bearing is that of the leg leaving it; the last step reuses the leg
        // arriving, and atan(0.0003/0.001) gives 16.7.
        double[] bearings = {0, 90, 0, 16.7, 16.7};
        for (int i = 0; i < nodes.size(); i++) {
            BEStep step = new BEStep(nodes, i);
            // Step 1 turns from 0 to 90 degrees, +90, so RIGHT; step 2 turns from 90 to 0, -90, so
            // LEFT; step 3 turns 16.7, within the 30-degree limit, so STRAIGHT.
            assertEquals(turns.split(" ")[i], step.getState().name());
            assertEquals(bearings[i], step.getRotationAngle(), 0.1);
        }
        // Step 1's leg runs from lat 0.001, lng 0 to lat 0.001, lng 0.001; reversed and written
        // longitude first, it gives the expected pair.
        assertEquals("{\"type\":\"LineString\",\"coordinates\":[[0.001,0.001],[0.0,0.001]]}", new BEStep(nodes, 1).reverseRotationGeoJson());
    }
}
