/*
 * Builds the map's bottom bar as three stacked rows: one button per floor; a row with My location,
 * Previous and Next; and a navigation bar that holds the destination text, an Exit button and a
 * slot for per-floor-route buttons. Every click is passed on to the OnWidgetClick given at
 * construction, while the show, hide, enable and disable methods only toggle views. The widget
 * also remembers which floor is highlighted, so a floor click updates the highlight and
 * currentFloorId before the listener hears of it.
 */
package com.belsatra.sdk.map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatra.sdk.R;
import com.belsatra.sdk.model.BEFloor;

import java.util.List;

/**
 * The bottom bar of the map: the floors, My location, Previous / Next, and the navigation bar.
 */
public class BEWidget extends LinearLayout {

    private static final int SELECTED = 0xFF90CAF9;

    private final OnWidgetClick onWidgetClick;
    /**
     * These initializers run after super(context) returns, so getContext() already has a value
     * here.
     */
    private final LinearLayout floorView = row();
    private final LinearLayout controls = row();
    private final LinearLayout navigationBar = row();
    private final LinearLayout floorRoutes = row();
    private final Button currentLocation;
    private final Button previous;
    private final Button next;
    private final TextView destination = new TextView(getContext());
    /**
     * Holds 0 only until the constructor's last line selects the first floor.
     */
    private int currentFloorId;

    public BEWidget(Context context, OnWidgetClick onWidgetClick, List<BEFloor> floors) {
        super(context);
        this.onWidgetClick = onWidgetClick;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        for (BEFloor floor : floors) {
            Button button = button(floorView, floor.getIdentifier(), v -> {
                changeFloorOnListView(floor);
                onWidgetClick.onFloorSelected(floor);
            });
            // The tag is the boxed floor id that changeFloorOnListView compares against to choose
            // the highlight.
            button.setTag(floor.getFloorId());
        }
        currentLocation = button(controls, context.getString(R.string.be_my_location), v -> onWidgetClick.onCurrentLocationClick());
        previous = button(controls, context.getString(R.string.be_previous), v -> onWidgetClick.onPreviousButtonClick());
        next = button(controls, context.getString(R.string.be_next), v -> onWidgetClick.onNextButtonClick());
        destination.setTextColor(Color.BLACK);
        navigationBar.addView(destination);
        button(navigationBar, context.getString(R.string.be_exit), v -> onWidgetClick.onNavigationExit());
        navigationBar.addView(floorRoutes);
        addView(floorView);
        addView(controls);
        addView(navigationBar);
        // Previous, Next and the navigation bar start out gone and appear only through their show
        // methods.
        hideDirectionArrows();
        hideNavigationBottomBar();
        // The floors list must have at least one element, or get(0) throws; this call also sets
        // the starting highlight.
        changeFloorOnListView(floors.get(0));
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        return row;
    }

    private Button button(LinearLayout row, String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }

    public int getCurrentFloorId() {
        return currentFloorId;
    }

    public void changeFloorOnListView(BEFloor floor) {
        currentFloorId = floor.getFloorId();
        for (int i = 0; i < floorView.getChildCount(); i++) {
            View button = floorView.getChildAt(i);
            // Every child of floorView is a floor button with an Integer tag, and equals on the
            // autoboxed currentFloorId matches by value, so only buttons with that floor id turn
            // SELECTED.
            button.setBackgroundColor(button.getTag().equals(currentFloorId) ? SELECTED : Color.LTGRAY);
        }
    }

    public void showFloorView() {
        floorView.setVisibility(VISIBLE);
    }

    public void hideFloorView() {
        floorView.setVisibility(GONE);
    }

    public void showCurrentLocation() {
        currentLocation.setVisibility(VISIBLE);
    }

    public void hideCurrentLocation() {
        currentLocation.setVisibility(GONE);
    }

    public void showNextPrevButton() {
        previous.setVisibility(VISIBLE);
        next.setVisibility(VISIBLE);
    }

    public void hideDirectionArrows() {
        previous.setVisibility(GONE);
        next.setVisibility(GONE);
    }

    public void enableNext() {
        next.setEnabled(true);
    }

    public void disableNext() {
        next.setEnabled(false);
    }

    public void enablePrevious() {
        previous.setEnabled(true);
    }

    public void disablePrevious() {
        previous.setEnabled(false);
    }

    /**
     * Shows the destination, with a button per floor route when routes are given.
     */
    public void showNavigationBottomBar(String name, String subtitle, List<BEFloorRoute> routes) {
        destination.setText(getContext().getString(R.string.be_navigation_to, name, subtitle));
        // Clearing first keeps repeated calls from stacking up old floor-route buttons; with null
        // routes the slot stays empty.
        floorRoutes.removeAllViews();
        if (routes != null) {
            for (BEFloorRoute route : routes) {
                button(floorRoutes, getContext().getString(R.string.be_floor_route, route.getFloor().getIdentifier()), v -> onWidgetClick.onFloorRouteClick(route));
            }
        }
        navigationBar.setVisibility(VISIBLE);
    }

    public void hideNavigationBottomBar() {
        navigationBar.setVisibility(GONE);
    }
}
