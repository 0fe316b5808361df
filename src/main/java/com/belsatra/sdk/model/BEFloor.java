package com.belsatra.sdk.model;

import com.belsatra.sdk.config.BEConfig;
import com.belsatra.sdk.event.Event;
import com.belsatra.sdk.event.Path;
import com.belsatra.sdk.event.Status;
import com.belsatra.sdk.event.Type;
import com.belsatra.sdk.extensions.LogBackExtensions;
import com.belsatra.sdk.network.BEApi;

import java.io.IOException;

import graph.GraphOuterClass;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A floor of a site.
 */
public class BEFloor {

    private String identifier;
    private int name;
    private int floorId;
    transient GraphOuterClass.Graph floorGraph;

    /**
     * @return the floor's label, such as "G"
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the floor's level, which orders the floors
     */
    public int getName() {
        return name;
    }

    public int getFloorId() {
        return floorId;
    }

    /**
     * Returns the graph held so far. When there is none, it is downloaded, kept, and posted on
     * {@link Path#PB}; a failure posts a FAILURE event.
     */
    public GraphOuterClass.Graph getFloorGraph() {
        if (floorGraph == null) {
            BEApi.getClient().getFloorGraph(BEConfig.getInstance().getFloorGraphURL(floorId)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            floorGraph = GraphOuterClass.Graph.parseFrom(response.body().bytes());
                            post(Status.SUCCESS, floorGraph);
                            return;
                        } catch (IOException e) {
                            LogBackExtensions.logMessage("error reading floor graph " + e);
                        }
                    }
                    post(Status.FAILURE, null);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    post(Status.FAILURE, null);
                }
            });
        }
        return floorGraph;
    }

    private void post(Status status, GraphOuterClass.Graph graph) {
        BEConfig.getInstance().getEventBus().post(Path.PB, new Event(status, Type.PROTOCOL_BUFFER_READ, graph));
    }
}
