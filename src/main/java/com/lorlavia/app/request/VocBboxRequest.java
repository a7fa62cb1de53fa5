/*
 * Asks api/v1/databbox, with method 0, for the VOC data points inside a latitude and longitude box
 * at a given precision, returned as a list.
 */
package com.lorlavia.app.request;

import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.data.VOCData;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.util.ArrayList;

public class VocBboxRequest extends ApiRequest<ArrayList<VOCData>> {
    public VocBboxRequest(double minLat, double minLon, double maxLat, double maxLon, int precision) {
        super("api/v1/databbox");

        setMethod(0);

        // Keys are sorted, so the query always reads maxlat, maxlon, minlat, minlon, precision,
        // whatever order these calls come in.
        putParam("minlat", minLat);
        putParam("minlon", minLon);
        putParam("maxlat", maxLat);
        putParam("maxlon", maxLon);
        putParam("precision", precision);
    }

    @Override
    protected ServerResponse<ArrayList<VOCData>> parseServerResponse(final InputStreamReader inputStream) {
        // A nested TypeToken is needed to keep both the list and the element type.
        return gson.fromJson(inputStream, new TypeToken<ServerResponse<ArrayList<VOCData>>>(){}.getType());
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
