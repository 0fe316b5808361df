package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEPoint;

/**
 * Told when a beacon off the route is heard in navigation, with the point where the user is.
 */
public interface OnReRouteClickListener {

    void onReRouteClick(BEPoint currentLocation);
}
