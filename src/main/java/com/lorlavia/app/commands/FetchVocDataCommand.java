/*
 * Requests VOC data for the bounding box between two corners. The zoom level is chosen from the
 * distance between the corners, and each result is cached in a static map with no expiry.
 */
package com.lorlavia.app.commands;

import android.location.Location;

import com.lorlavia.app.data.VOCData;
import com.lorlavia.app.request.ApiRequest;
import com.lorlavia.app.request.VocBboxRequest;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

import java.util.ArrayList;
import java.util.HashMap;

public class FetchVocDataCommand extends Command<ArrayList<VOCData>> {

    private static HashMap<String, ArrayList<VOCData>> cache = new HashMap<>();

    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;

    public FetchVocDataCommand(double lat1, double lon1, double lat2, double lon2) {
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
    }

    @Override
    public ArrayList<VOCData> call() throws ExceptionWithErrorCode {
        float[] distance = new float[1];
        // distanceBetween writes the distance in meters into distance[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, distance);
        int zoom;
        // The thresholds are checked from smallest upward, so the first bound the distance fits
        // picks the zoom. For example, 100 m is above 38.2 and within 153.0, giving zoom 7, while
        // anything past 1,250,000 gets zoom 1.
        if (distance[0] <= 4.77) {
            zoom = 9;
        } else if (distance[0] <= 38.2) {
            zoom = 8;
        } else if (distance[0] <= 153.0) {
            zoom = 7;
        } else if (distance[0] <= 1220.0) {
            zoom = 6;
        } else if (distance[0] <= 4890.0) {
            zoom = 5;
        } else if (distance[0] <= 39100.0) {
            zoom = 4;
        } else if (distance[0] <= 156000.0) {
            zoom = 3;
        } else if (distance[0] <= 1250000) {
            zoom = 2;
        } else {
            zoom = 1;
        }
        ApiRequest<ArrayList<VOCData>> request = new VocBboxRequest(lat1, lon1, lat2, lon2, zoom);
        // Key is the bounds and the zoom joined with commas, so only identical coordinates hit the
        // cache.
        String key = String.valueOf(lat1) + "," + String.valueOf(lon1) + "," + String.valueOf(lat2) + "," + String.valueOf(lon2) + "," + String.valueOf(zoom);
        ArrayList<VOCData> data = cache.get(key);
        // Cached entries never expire, so a later call with the same key returns the earlier list
        // without a request.
        if (data != null) {
            return data;
        } else {
            data = request.call();
            cache.put(key, data);
        }
        return data;
    }
}
