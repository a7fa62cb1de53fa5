/*
 * Fetches weather for a coordinate and stores sea-level pressure, temperature and elevation in
 * preferences. Fixed defaults are used when the response or its fields are missing.
 */
package com.lorlavia.app.commands;

import com.lorlavia.app.data.weather.WeatherResponse;
import com.lorlavia.app.weather.WeatherRequest;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.utils.ExceptionWithErrorCode;

public class FetchWeatherCommand extends Command<WeatherResponse> {

    private double lat;
    private double lon;

    public FetchWeatherCommand(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public WeatherResponse call() throws ExceptionWithErrorCode {
        WeatherResponse weatherResponse = new WeatherRequest(lat, lon).call();
        // With no response or no main block, the check time is reset to 0 and the defaults are
        // stored. The response is still returned.
        if (weatherResponse == null || weatherResponse.main == null) {
            GeneralPreferences.setLastWeatherCheckTime(0);
            GeneralPreferences.setSeaLevelPressure(1013.25f);
            GeneralPreferences.setTemperature(288.25f);
            GeneralPreferences.setElevation(0);
            return weatherResponse;
        }
        // With the automatic setting on, the first present field wins, in the order seaLevel,
        // pressure, grndLevel. With it off, 1013.25 is stored whatever the response holds.
        if (GeneralPreferences.isAutoSeaLevel()) {
            if (weatherResponse.main.seaLevel != null) {
                GeneralPreferences.setSeaLevelPressure(weatherResponse.main.seaLevel.floatValue());
            } else if (weatherResponse.main.pressure != null) {
                GeneralPreferences.setSeaLevelPressure(weatherResponse.main.pressure.floatValue());
            } else if (weatherResponse.main.grndLevel != null) {
                GeneralPreferences.setSeaLevelPressure(weatherResponse.main.grndLevel.floatValue());
            } else {
                GeneralPreferences.setSeaLevelPressure(1013.25f);
            }
        } else {
            GeneralPreferences.setSeaLevelPressure(1013.25f);
        }
        if (weatherResponse.main.temp != null) {
            GeneralPreferences.setTemperature(weatherResponse.main.temp.floatValue());
        } else {
            GeneralPreferences.setTemperature(288.25f);
        }
        // Elevation is stored from the response.
        GeneralPreferences.setElevation(weatherResponse.elevation);

        // The check time is written only on this full path; the fallback path above stores 0
        // instead.
        GeneralPreferences.setLastWeatherCheckTime(System.currentTimeMillis());
        return weatherResponse;
    }
}
