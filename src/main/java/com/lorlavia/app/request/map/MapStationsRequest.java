/*
 * Fetches the map's station list from the "data" path with mobile=1 and a Referer header. The
 * reply is a bare JSON array of per-station arrays rather than a ServerResponse envelope, so
 * unwrapData is overridden to parse it directly with a Gson that registers MapStationDeserializer.
 * parseServerResponse only returns null, and this class's unwrapData never calls it.
 */
package com.lorlavia.app.request.map;

import com.lorlavia.app.data.ServerResponse;
import com.lorlavia.app.data.map.MapStation;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;

public class MapStationsRequest extends ApiRequest<MapStation[]> {
    public MapStationsRequest() {
        // With base URL B, the request goes to "B" + "data?mobile=1&".
        super("data");
        setMethod(0);
        putParam("mobile", 1);

        HashMap<String, String> additionalHeaders = new HashMap<>();
        // Added in the constructor, before call() adds its own headers; for method 0, call() adds
        // no Content-Type.
        additionalHeaders.put("Referer", "https://map.sensorhub.example/");
        addHeaders(additionalHeaders);
    }

    @Override
    protected MapStation[] unwrapData(final InputStreamReader inputStream) throws ExceptionWithErrorCode {
        MapStation[] result;
        try {
            // A fresh Gson is built on each parse, because the custom adapter is needed only here
            // and the shared static gson does not have it.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(MapStation.class, new MapStationDeserializer());
            Gson gson = builder.create();
            result = gson.fromJson(inputStream, MapStation[].class);
        } catch (Exception e) {
            AppLog.logErrorWithThrowable(1024, e);
            throw new ExceptionWithErrorCode(e).setCategory(5);
        }
        return result;
    }

    @Override
    protected String getBaseUrl() {
        return new String("ht") + "tps://map.sensorhub" + new String(".exa") + "mple/";
    }

    @Override
    protected boolean allowsCache() {
        return true;
    }

    @Override
    protected ServerResponse<MapStation[]> parseServerResponse(final InputStreamReader inputStream) {
        // Not reached: the unwrapData override above reads the stream itself.
        return null;
    }

    // Each station arrives as a flat JSON array of values
    private static class MapStationDeserializer implements JsonDeserializer<MapStation> {
        @Override
        public MapStation deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            // Positions are fixed and go to MapStation as: 0 latitude, 1 longitude, 2 name, 3 id,
            // 4 country, 5 UTC offset, 6 timestamp, 7 PM2.5, 8 PM10, 9 NO2, 10 O3, 11 SO2.
            // An array shorter than 12 fails the whole response.
            JsonArray array = json.getAsJsonArray();

            double latitude = array.get(0).getAsDouble();
            double longitude = array.get(1).getAsDouble();
            String name = array.get(2).getAsString();
            String id = array.get(3).getAsString();
            String country = array.get(4).getAsString();
            // getAsString also accepts a JSON number, so an offset of -5 arrives as "-5" and
            // parses to -5.
            String utcOffsetText = array.get(5).getAsString();
            // An empty UTC offset maps to 0. A non-numeric one throws NumberFormatException and
            // fails the whole parse.
            int utcOffset = utcOffsetText.length() > 0 ? Integer.parseInt(utcOffsetText) : 0;

            long timestamp = array.get(6).getAsLong();
            // Gson's getAsFloat also parses numeric strings, so "12.5" and 12.5 both give 12.5f; a
            // JSON null here fails the whole parse.
            float pm25 = array.get(7).getAsFloat();
            float pm10 = array.get(8).getAsFloat();
            float no2 = array.get(9).getAsFloat();
            float o3 = array.get(10).getAsFloat();
            float so2 = array.get(11).getAsFloat();

            // The constructor order differs from the array order: position 9 is passed before 7.
            return new MapStation(latitude, longitude, name, id, country, utcOffset, timestamp, no2, pm25, pm10, o3, so2);
        }
    }

}
