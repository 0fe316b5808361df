package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEPoint;

/**
 * Told of each new position heard from the beacons.
 */
public interface OnCurrentLocationChangeListener {

    void onCurrentLocation(BEPoint point);
}
