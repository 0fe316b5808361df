/*
 * Drives the map page in a WebView from Java and receives its callbacks. Each outgoing call
 * becomes a JavaScript call string whose arguments are all quoted string literals, with objects
 * sent as Gson JSON, and is posted to the main looper for evaluateJavascript. The two
 * JavascriptInterface methods turn page callbacks into MAP events on the BEConfig event bus.
 * setEnclosingWebView has to have run before any posted script executes.
 */
package com.belsatra.sdk.map;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.event.Event;
import com.belsatra.sdk.event.Path;
import com.belsatra.sdk.event.Status;
import com.belsatra.sdk.event.Type;
import com.belsatra.sdk.model.BECurrentPosition;
import com.belsatra.sdk.model.BEGraph;
import com.belsatra.sdk.model.BEPoint;
import com.google.gson.Gson;

import java.util.stream.Collectors;

/**
 * The bridge to the map page: calls its JavaScript functions, and takes its callbacks under the
 * name {@code BENativeInterface}.
 */
public class BeCoWebAppInterface {

    private static final Gson GSON = new Gson();

    private final Handler mainHandler;
    private WebView webView;

    public BeCoWebAppInterface(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setEnclosingWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Runs {@code function('arg', ...)} on the page, on the UI thread.
     */
    public void sendJSMessage(String function, String... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // Backslashes are doubled before quotes are escaped, because the other order would
            // double the backslash just added; sendJSMessage("f", "it's", "2") yields
            // f('it\'s','2'), and a call with no arguments yields f().
            script.append(i == 0 ? "'" : ",'").append(args[i].replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
        String javascript = script.append(')').toString();
        // webView is read when the posted task runs, not when it is posted, and posts run in
        // order, so the page receives calls in the order they were sent.
        mainHandler.post(() -> webView.evaluateJavascript(javascript, null));
    }

    public void setCurrentPosition(BECurrentPosition position) {
        sendJSMessage("setCurrentPosition", GSON.toJson(position));
    }

    public void moveToCurrentPosition(BECurrentPosition position) {
        sendJSMessage("moveToCurrentPosition", GSON.toJson(position));
    }

    public void removeCurrentPosition() {
        sendJSMessage("removeCurrentPosition");
    }

    public void rotate(double angle, String geoJson) {
        sendJSMessage("rotate", String.valueOf(angle), geoJson);
    }

    public void resetAngle() {
        sendJSMessage("resetAngle");
    }

    public void setMarker(BEPoint point) {
        sendJSMessage("setMarker", GSON.toJson(point));
    }

    public void setMarkers(int floorId) {
        sendJSMessage("setMarkers", floorPoints(floorId));
    }

    public void setLabels(int floorId) {
        sendJSMessage("setLabels", floorPoints(floorId));
    }

    /**
     * Shows the floor with its markers and labels.
     */
    public void changeFloor(int floorId) {
        // The three posts keep this order on the main thread, so the floor switch reaches the page
        // before its markers and labels.
        sendJSMessage("changeFloor", String.valueOf(floorId));
        setMarkers(floorId);
        setLabels(floorId);
    }

    public void clearSelectedPoint() {
        sendJSMessage("clearSelectedPoint");
    }

    public void drawRoutePreview(String json) {
        sendJSMessage("drawRoutePreview", json);
    }

    private String floorPoints(int floorId) {
        BEGraph graph = BEConfig.getInstance().getGraph();
        // Serializes each graph point whose floor id, as the graph reports it, equals the given
        // one; a floor with no points sends [].
        return GSON.toJson(graph.getPoints().stream().filter(point -> graph.getFloorId(point) == floorId).collect(Collectors.toList()));
    }

    /**
     * Called by the page when a point is clicked.
     */
    @JavascriptInterface
    public void onPointSelected(String id) {
        // The page passes only the point id, so the event's object is that id string, not a
        // BEPoint.
        BEConfig.getInstance().getEventBus().post(Path.MAP, new Event(Status.SUCCESS, Type.POINT_SELECTED_ON_MAP, id));
    }

    /**
     * Called by the page once the map is drawn.
     */
    @JavascriptInterface
    public void onMapRendered() {
        BEConfig.getInstance().getEventBus().post(Path.MAP, new Event(Status.SUCCESS, Type.MAP_RENDER_COMPLETED, null));
    }
}
