package com.belsatra.sdk.credentialprovider;

/**
 * Implemented by the app: the credentials the SDK sends to the be.co API servers.
 */
public interface BeCoCredentialProvider {

    String getLicenseKey();

    String getToken();
}
