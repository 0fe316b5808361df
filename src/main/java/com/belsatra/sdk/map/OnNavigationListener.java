package com.belsatra.sdk.map;

/**
 * Told when a navigation or a preview ends.
 */
public interface OnNavigationListener {

    void onNavigationEnd();

    void onPreviewEnd();
}
