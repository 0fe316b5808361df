/*
 * Declares the map calls an app makes: loading the map, setting a site, listing and selecting
 * points, computing a route, previewing it per floor, navigating with optional voice guidance, and
 * leaving or resetting. Its checked exceptions signal that no site is set, that a request cannot
 * be routed, or that no beacon is available for navigation.
 */
package com.belsatra.sdk.map;

import android.app.Activity;

import com.belsatra.sdk.exception.BeaconNotFoundException;
import com.belsatra.sdk.exception.InvalidRouteRequestException;
import com.belsatra.sdk.exception.SiteNotSetException;
import com.belsatra.sdk.model.BEPoint;
import com.belsatra.sdk.model.BESite;

import java.util.List;

/**
 * What the map view offers an app.
 */
public interface BEView {

    void getMapAsync(Activity activity, OnMapReadyCallback callback);

    void setSite(BESite site);

    List<BEPoint> getPoints() throws SiteNotSetException;

    void selectPoint(BEPoint point);

    void clearPoint();

    List<BERouteFloor> getRoute(BEPoint source, BEPoint destination, List<BEPoint> wayPoints) throws InvalidRouteRequestException;

    void showRouteOnFloor(int floor);

    void reset();

    void preview();

    void navigate() throws BeaconNotFoundException;

    void exitNavigation();

    void enableVoiceAssistance();

    void disableVoiceAssistance();
}
