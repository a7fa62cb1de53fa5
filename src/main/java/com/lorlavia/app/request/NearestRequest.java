/*
 * Asks api/v1/nearest, with method 0, for the NearestData closest to a latitude and longitude
 * given as query parameters.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.data.NearestData;
import com.lorlavia.app.data.ServerResponse;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;

public class NearestRequest extends ApiRequest<NearestData> {
    public NearestRequest(double lat, double lon) {
        super("api/v1/nearest");

        setMethod(0);

        // Doubles are boxed and rendered by String.valueOf, so 1.5 and 2.0 give
        // "?lat=1.5&lon=2.0&".
        putParam("lat", lat);
        putParam("lon", lon);
    }

    @Override
    protected ServerResponse<NearestData> parseServerResponse(final InputStreamReader inputStream) {
        return gson.fromJson(inputStream, new TypeToken<ServerResponse<NearestData>>(){}.getType());
    }

    @Override
    protected boolean allowsCache() {
        return true;
    }

    @Override
    protected String getBaseUrl() {
        return "https://api.sensorhub.example/";
    }
}
