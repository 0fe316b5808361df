package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEPoint;

/**
 * Told of a point clicked on the map.
 */
public interface OnPointClickListener {

    void onPointClick(BEPoint point);
}
