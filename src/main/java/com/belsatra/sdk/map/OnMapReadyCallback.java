package com.belsatra.sdk.map;

/**
 * The stages of {@link BEMapFragment#getMapAsync} and {@link BEMapFragment#setSite}.
 */
public interface OnMapReadyCallback {

    void onMapReady();

    void onMapLoaded();

    void onMapError(BEErrorCode errorCode);
}
