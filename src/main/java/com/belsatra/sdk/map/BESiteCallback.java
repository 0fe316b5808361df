package com.belsatra.sdk.map;

import com.belsatra.sdk.model.BESite;

import java.util.List;

/**
 * The end of {@link BeCo#getSites}.
 */
public interface BESiteCallback {

    void onLoadFinished(List<BESite> sites);

    void onError(BEErrorCode errorCode);
}
