/*
 * Downloads map stations, saves them through StationQueries and then records the map check time.
 * The time is not updated if the request or the save throws.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.request.map.MapStationsRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.storage.news.StationQueries;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class SaveLocationDataCommand extends Command<Void> {

    private double lat1;
    private double lon1;
    private double lat2;
    private double lon2;

    public SaveLocationDataCommand(double lat1, double lon1, double lat2, double lon2) {
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
    }

    @Override
    public Void call() throws ExceptionWithErrorCode {
        StationQueries.saveStations(new MapStationsRequest().call());
        GeneralPreferences.setLastMapCheckTime(System.currentTimeMillis());
        return null;
    }
}
