/*
 * Declares the app's entry calls: configuring with credentials, answered through
 * BEValidateCallback, and fetching sites for a location through BESiteCallback.
 */
package com.belsatra.sdk.map;

import android.content.Context;
import android.location.Location;

import com.belsatra.sdk.credentialprovider.BeCoCredentialProvider;

/**
 * What {@link BeCo} offers an app.
 */
public interface BeCoInterface {

    void configure(Context context, BeCoCredentialProvider beCoCredentialProvider, BEValidateCallback callback);

    void getSites(Location currentLocation, BESiteCallback bcSiteCallback);
}
