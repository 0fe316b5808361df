package com.belsatra.sdk.model;

/**
 * The licence reply of the be.co API server.
 */
public class BELicense {
    private String licenseKey;
    private String validUntil;
}
