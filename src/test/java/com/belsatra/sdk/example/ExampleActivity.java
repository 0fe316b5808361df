/*
 * Shows the order of calls an app uses. The activity supplies its licence key and token,
 * configures the SDK and asks for the sites. Only once the site list arrives does it set listeners
 * and give the first site to the map view. When the map reports it is loaded, the activity lists
 * the points, plans a route from the first point to the last, previews it step by step, then
 * switches to live navigation, printing the guidance text at each stage. ExampleRun drives it
 * under Robolectric and plays the page and the beacons.
 */
package com.belsatra.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belsatra.sdk.credentialprovider.BeCoCredentialProvider;
import com.belsatra.sdk.map.BEErrorCode;
import com.belsatra.sdk.map.BEMapFragment;
import com.belsatra.sdk.map.BERouteFloor;
import com.belsatra.sdk.map.BESiteCallback;
import com.belsatra.sdk.map.BEValidateCallback;
import com.belsatra.sdk.map.BeCo;
import com.belsatra.sdk.map.OnMapReadyCallback;
import com.belsatra.sdk.map.OnNavigationListener;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BESite;

import java.util.List;

/**
 * An app's activity that shows a site's map and guides its user through it.
 */
public class ExampleActivity extends Activity implements BeCoCredentialProvider, BEValidateCallback, BESiteCallback,
        OnMapReadyCallback, OnNavigationListener {

    /**
     * ExampleRun starts the server with this same value, and the SDK sends it as the bearer token,
     * so the requests are accepted.
     */
    public static final String TOKEN = "example-app-token";

    BEMapFragment map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The later callbacks read this field, so it is set before getSites is called.
        map = new BEMapFragment(this);
        setContentView(map);
        System.out.println("SDK version " + BeCo.getSDKVersion());
        BeCo beCo = BeCo.init();
        // The activity serves as the context, the credential provider and the validate callback.
        beCo.configure(this, this, this);
        // The answer comes back later in onLoadFinished(List), or in onError.
        beCo.getSites(null, this);
    }

    @Override
    public String getLicenseKey() {
        return "example-licence";
    }

    @Override
    public String getToken() {
        return TOKEN;
    }

    @Override
    public void onLoadFinished() {
        System.out.println("configured");
    }

    @Override
    public void onError(BEErrorCode errorCode) {
        System.out.println("error: " + errorCode);
    }

    @Override
    public void onLoadFinished(List<BESite> sites) {
        // Only the first site is used; an empty list would throw here.
        System.out.println("sites: " + sites.get(0).toJsonString());
        map.setOnPointClickListener(point -> System.out.println("point clicked: " + point.getName()));
        map.setOnCurrentLocationChangeListener(point -> System.out.println("you are at " + point.getName()));
        map.setOnReRouteClickListener(point -> System.out.println("off the route at " + point.getName()));
        map.setOnNavigationListener(this);
        // getMapAsync and the listeners are registered before setSite, so the events from loading
        // the site reach this activity.
        map.getMapAsync(this, this);
        map.setSite(sites.get(0));
    }

    @Override
    public void onMapReady() {
        System.out.println("map ready");
    }

    @Override
    public void onMapLoaded() {
        System.out.println("map loaded");
        try {
            List<BEPoint> points = map.getPoints();
            for (BEPoint point : points) {
                System.out.println("point " + point.getId() + ": " + point.getName());
            }
            // getRoute returns the route split by floor, giving one entry for each floor it
            // crosses.
            for (BERouteFloor floor : map.getRoute(points.get(0), points.get(points.size() - 1), null)) {
                System.out.println("route on floor " + floor.getFloorId());
            }
            map.enableVoiceAssistance();
            map.preview();
            System.out.println("preview: " + guidance());
            // Each press moves the preview one step on; the guidance line is read again after each
            // press.
            for (int i = 0; i < 3; i++) {
                map.onNextButtonClick();
                System.out.println("preview, next: " + guidance());
            }
            // The preview is ended before live navigation starts.
            map.exitNavigation();
            map.navigate();
            System.out.println("navigation: " + guidance());
        } catch (Exception e) {
            System.out.println("map: " + e);
        }
    }

    @Override
    public void onMapError(BEErrorCode errorCode) {
        System.out.println("map error: " + errorCode);
    }

    @Override
    public void onNavigationEnd() {
        System.out.println("navigation ended");
    }

    @Override
    public void onPreviewEnd() {
        System.out.println("preview ended");
    }

    /**
     * @return the guidance line over the map
     */
    public String guidance() {
        // The guidance line is the map view's last child.
        return ((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString();
    }
}
