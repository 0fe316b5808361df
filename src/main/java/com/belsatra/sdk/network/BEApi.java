package com.belsatra.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.model.BEFloor;
import com.belsatra.sdk.model.BELicense;
import com.belsatra.sdk.model.BESite;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The be.co API: every request carries the provider's token as a bearer token, and every
 * callback runs on the main thread.
 */
public class BEApi {

    private static Service service;

    public interface Service {

        @GET("license/{key}")
        Call<BELicense> fetchLicense(@Path("key") String key);

        @GET
        Call<Void> validateToken(@Url String url);

        @GET
        Call<List<BESite>> getSites(@Url String url);

        @GET
        Call<List<BEFloor>> getMapData(@Url String url);

        @GET
        Call<ResponseBody> getFloorGraph(@Url String url);
    }

    /**
     * @return the API of the server that {@link BEConfig} names; the base URL is read once
     */
    public static synchronized Service getClient() {
        if (service == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + BEConfig.getInstance().getCredentialProvider().getToken())
                    .build())).build();
            service = new Retrofit.Builder().baseUrl(BEConfig.getInstance().getBaseUrl()).client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build().create(Service.class);
        }
        return service;
    }
}
