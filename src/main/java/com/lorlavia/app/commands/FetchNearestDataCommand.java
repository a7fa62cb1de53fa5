package com.lorlavia.app.commands;

import com.lorlavia.app.data.NearestData;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.request.NearestRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import java.util.HashMap;

public class FetchNearestDataCommand extends Command<NearestData> {

    private static HashMap<String, NearestData> cache = new HashMap<>();
    private static long lastFetchTime;

    private double lat;
    private double lon;

    public FetchNearestDataCommand(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public NearestData call() throws ExceptionWithErrorCode {
        ApiRequest<NearestData> request = new NearestRequest(lat, lon);
        String key = String.valueOf(lat) + String.valueOf(lon);
        NearestData data = cache.get(key);
        // One shared timestamp for all keys: a fetch at any location resets the one-hour expiry
        // for every cached location.
        if (data == null || System.currentTimeMillis() - lastFetchTime >= 1000 * 60 * 60) {
            data = request.call();
            cache.put(key, data);
            lastFetchTime = System.currentTimeMillis();
            GeneralPreferences.setLastNearestCheckTime(System.currentTimeMillis());
        }
        return data;
    }
}
