/*
 * Requests NearestRequest data for a coordinate and reuses a result cached per coordinate in
 * static maps for up to one hour. Each network fetch also records its time in preferences.
 */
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
    private static HashMap<String, Long> fetchTimes = new HashMap<>();

    private double lat;
    private double lon;

    public FetchNearestDataCommand(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public NearestData call() throws ExceptionWithErrorCode {
        ApiRequest<NearestData> request = new NearestRequest(lat, lon);
        // The key is the two coordinates printed as Java doubles and joined by a comma, so only
        // exactly equal coordinates share a cache entry.
        String key = String.valueOf(lat) + "," + String.valueOf(lon);
        NearestData data = cache.get(key);
        // Each cached location keeps its own fetch time for the one-hour expiry.
        Long fetchTime = fetchTimes.get(key);
        // A fetch happens when nothing is cached or the cached entry is 3,600,000 ms old or more.
        // At 59 minutes the cached object is returned as is.
        if (data == null || fetchTime == null || System.currentTimeMillis() - fetchTime >= 1000 * 60 * 60) {
            data = request.call();
            cache.put(key, data);
            lastFetchTime = System.currentTimeMillis();
            fetchTimes.put(key, lastFetchTime);
            GeneralPreferences.setLastNearestCheckTime(System.currentTimeMillis());
        }
        return data;
    }
}
