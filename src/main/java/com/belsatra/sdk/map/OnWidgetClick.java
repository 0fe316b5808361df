/*
 * Receives BEWidget's clicks; onFloorSelected arrives after the widget has already highlighted the
 * chosen floor.
 */
package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BEFloor;

/**
 * The clicks of the {@link BEWidget}.
 */
public interface OnWidgetClick {

    void onFloorSelected(BEFloor currentFloor);

    void onCurrentLocationClick();

    void onNavigationExit();

    void onNextButtonClick();

    void onPreviousButtonClick();

    void onFloorRouteClick(BEFloorRoute beFloorRoute);
}
