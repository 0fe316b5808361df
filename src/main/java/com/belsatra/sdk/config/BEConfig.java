/*
 * Holds one process-wide configuration, created by init and read through getInstance, which
 * returns null until init runs. It keeps the API base URL read from resources, the app's
 * credential provider, one EventBus, and the graph and site that other code sets and reads; URLs
 * are built by plain concatenation onto the base URL.
 */
package com.belsatra.sdk.config;

import android.content.Context;

import com.belsatra.sdk.R;
import com.belsatra.sdk.credentialprovider.BeCoCredentialProvider;
import com.belsatra.sdk.event.EventBus;
import com.belsatra.sdk.model.BEGraph;
import com.belsatra.sdk.model.BELicense;
import com.belsatra.sdk.model.BESite;

/**
 * The SDK's configuration: the API server, the credentials, the event bus and the current site.
 */
public class BEConfig {

    private static BEConfig instance;

    private final String baseUrl;
    private final BeCoCredentialProvider credentialProvider;
    private final EventBus eventBus = new EventBus();
    private BELicense licenseInfo;
    private BEGraph graph;
    private BESite currentSite;

    private BEConfig(Context context, BeCoCredentialProvider credentialProvider) {
        this.baseUrl = context.getString(R.string.be_api_url);
        this.credentialProvider = credentialProvider;
    }

    /**
     * Replaces the configuration; the base URL is the string resource {@code be_api_url}.
     */
    public static void init(Context context, BeCoCredentialProvider credentialProvider) {
        // Each call builds a fresh instance, so the old event bus, graph and site are dropped, and
        // subscribers of the old bus receive nothing further.
        instance = new BEConfig(context, credentialProvider);
    }

    public static BEConfig getInstance() {
        return instance;
    }

    public void setLicenseInfo(BELicense licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public String getValidateTokenURL() {
        // The path is appended with no separator, so any slash between the base URL and the path
        // has to come from the resource value.
        return baseUrl + "token/validate";
    }

    public String getSitesURL() {
        return baseUrl + "sites";
    }

    public String getMapDataURL(String siteId) {
        return getSitesURL() + "/" + siteId + "/floors";
    }

    /**
     * @return the URL of a floor graph of the current site
     */
    public String getFloorGraphURL(int floorId) {
        // Needs setCurrentSite first; for site s1 and floor 3 it gives the base URL followed by
        // sites/s1/floors/3/graph.
        return getMapDataURL(currentSite.getIdentifier()) + "/" + floorId + "/graph";
    }

    public BEGraph getGraph() {
        return graph;
    }

    public void setGraph(BEGraph graph) {
        this.graph = graph;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public BESite getCurrentSite() {
        return currentSite;
    }

    public void setCurrentSite(BESite currentSite) {
        this.currentSite = currentSite;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public BeCoCredentialProvider getCredentialProvider() {
        return credentialProvider;
    }
}
