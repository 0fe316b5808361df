/*
 * BeCo keeps one shared instance, which init creates and replaces, and runs the SDK's network
 * calls through BEApi with settings held in BEConfig. configure first sets up BEConfig with the
 * context and credentials, then asynchronously fetches the license. A successful license response
 * is stored in BEConfig and chains into validateToken, whose URL is read from that same config.
 * Each path through configure ends in exactly one onLoadFinished or onError call on the supplied
 * callback. getSites likewise reads its URL from BEConfig, which configure sets up.
 */
package com.belsatra.sdk.map;

import android.content.Context;
import android.location.Location;

import com.belsatra.sdk.BuildConfig;
import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.credentialprovider.BeCoCredentialProvider;
import com.belsatra.sdk.extensions.LogBackExtensions;
import com.belsatra.sdk.model.BELicense;
import com.belsatra.sdk.model.BESite;
import com.belsatra.sdk.network.BEApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 
 * This class is the main point of interaction with the be.co SDK.
 * A singleton instance of this class manages the connections to be.co API servers, configuration
 * and other parameters of the SDK.
 * 
 * 
 * Initialise using:
 * {@code
 *  BeCo beCo = BeCo.init();
 * }
 * 
 */
public class BeCo implements BeCoInterface{

    private static final String TAG = "BeCoSDK";

    /**
     * Null until init is first called; each later init overwrites it.
     */
    protected static BeCo mobileSessionInstance;
    
    private BESite currentSite;
    private List<BESite> bcSites;



    /**
     * Private so that instances come only from init.
     */
    private BeCo() { }
    
    /**
     * Initialise the singleton BeCo.
     * 
     * @return the new singleton instance
     */
    public static BeCo init() {
        // A new object is created on every call, so any state held by the previous instance is
        // dropped.
        mobileSessionInstance = new BeCo();
        return mobileSessionInstance;
    }


    /**
     * Initialise BeCo with the provided {@link android.content.Context}, then fetch the license
     * and validate the token.
     * Can be called multiple times and each invocation overrides the previous configuration.
     * 
     * @param context
     */
    @Override
    public void configure(Context context, BeCoCredentialProvider beCoCredentialProvider, final BEValidateCallback callback) {
        BEConfig.init(context, beCoCredentialProvider);

        Call<BELicense> licenseCall = BEApi.getClient().fetchLicense(beCoCredentialProvider.getLicenseKey());

        // enqueue returns at once, so configure finishes before any callback fires; the outcome
        // arrives only through the callback.
        licenseCall.enqueue(new Callback<BELicense>() {
            @Override
            public void onResponse(Call<BELicense> call, Response<BELicense> response) {
                LogBackExtensions.logMessage("success ");

                // Any non-2xx status, such as 404 or 500, is reported as INVALID_LICENSE_KEY, the
                // same code used for a transport failure in onFailure.
                if(response.isSuccessful()) {
                    BEConfig.getInstance().setLicenseInfo(response.body());

                    // The license must be stored first, because validateToken builds its request
                    // from BEConfig right after setLicenseInfo.
                    validateToken(callback);

                } else {
                    LogBackExtensions.logMessage("error loading license info");
                    callback.onError(BEErrorCode.INVALID_LICENSE_KEY);
                }
            }

            @Override
            public void onFailure(Call<BELicense> call, Throwable t) {
                LogBackExtensions.logMessage("error loading license info");
                callback.onError(BEErrorCode.INVALID_LICENSE_KEY);
            }
        });
    }

    private void validateToken(final BEValidateCallback callback) {
        Call<Void> validateTokenCall = BEApi.getClient().validateToken(BEConfig.getInstance().getValidateTokenURL());

        validateTokenCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                LogBackExtensions.logMessage("success ");

                if(response.isSuccessful()) {
                    callback.onLoadFinished();
                } else {
                    // For example, 401 or 403 gives UNAUTHORIZED, while 404 or 500 gives
                    // NETWORK_ERROR.
                    switch (response.code()){
                        case 401:
                        case 403:
                            callback.onError(BEErrorCode.UNAUTHORIZED);
                            break;
                        default:
                            callback.onError(BEErrorCode.NETWORK_ERROR);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LogBackExtensions.logMessage("error loading from API");
                callback.onError(BEErrorCode.NETWORK_ERROR);
            }
        });
    }


    @Override
    public void getSites(Location currentLocation, final BESiteCallback bcSiteCallback){

        Call<List<BESite>> getSitesCall = BEApi.getClient().getSites(BEConfig.getInstance().getSitesURL());
        getSitesCall.enqueue(new Callback<List<BESite>>() {
            @Override
            public void onResponse(Call<List<BESite>> call, Response<List<BESite>> response) {
                if(response.isSuccessful()) {
                    // The body is passed on as received, so an empty list from the server reaches
                    // the callback as an empty list.
                    bcSiteCallback.onLoadFinished(response.body());
                } else {

                    // Only 401 maps to NOT_AUTHENTICATED here, so a 403 is reported as
                    // NETWORK_ERROR, unlike in validateToken.
                    if (response.code() == 401 ){
                        bcSiteCallback.onError(BEErrorCode.NOT_AUTHENTICATED);
                    } else {
                        bcSiteCallback.onError(BEErrorCode.NETWORK_ERROR);
                    }
                }


            }

            @Override
            public void onFailure(Call<List<BESite>> call, Throwable t) {
                LogBackExtensions.logMessage("error loading from API");
                bcSiteCallback.onError(BEErrorCode.NETWORK_ERROR);
            }
        });
    }

    public static String getSDKVersion(){
        // Comes from the generated build constants, which give "1.9" for this build.
        return BuildConfig.VERSION_NAME;
    }

    public static BeCo getInstance() {
        // Returns null if init has never been called, since nothing else assigns the field.
        return mobileSessionInstance;
    }

}
