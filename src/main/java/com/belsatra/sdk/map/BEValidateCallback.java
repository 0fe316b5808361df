package com.belsatra.sdk.map;

/**
 * The end of {@link BeCo#configure}.
 */
public interface BEValidateCallback {

    void onLoadFinished();

    void onError(BEErrorCode errorCode);
}
