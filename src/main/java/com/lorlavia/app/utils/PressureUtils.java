package com.lorlavia.app.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.ble.UpdateDataHolder;

public class PressureUtils {

    /**
     * Units 0 is metric; any other value returns feet (1 m = 3.2808 ft).
     */
    public static float getAltitude(float pressure) {
        final float altitudeM = getAltitudeMeters(pressure);
        //convert meters to feet if imperial set
        return (GeneralPreferences.getUnits() == 0) ? altitudeM : altitudeM * 3.2808F;
    }

    /**
     * Get altitude in meters based on pressure of current temperature
     *
     * @param pressure in hPa
     * @return altitude in meters
     */
    public static float getAltitudeMeters(float pressure) {
        // Hypsometric formula, h = ((P0/P)^(1/5.257) - 1) * T / 0.0065, with k about 1/5.257; T is
        // used as the stored temperature value. Example: P0 = 1013.25, P = 900, T = 288.15 gives
        // about 990 m.
        double t = GeneralPreferences.getTemperature();
        double f = 0.0065;
        double k = 0.19022256039566293;
        double p1 = GeneralPreferences.getSeaLevelPressure();
        return (float) (((Math.pow(p1 / pressure, k)) - 1) * t / f);
    }

    public static float toMeters(float altitude) {
        //convert feet to meters if FEET set
        return GeneralPreferences.getUnits() == 0 ? altitude : altitude / 3.2808F;
    }

    public static float toFeet(float altitude) {
        //convert meters to feet if imperial set
        return GeneralPreferences.getUnits() == 0 ? altitude : altitude * 3.2808F;
    }

    public static float getPressureAtAltitude(float pressure, float altitude) {
        double t = GeneralPreferences.getTemperature();
        double f = 0.0065;
        double k = -5.256999969482422;
        // The inverse of the altitude formula. It turns a local pressure back into the sea-level
        // value with the exponent -5.257.
        return (float) (pressure * Math.pow((1 - (0.0065f * altitude) / (t + (altitude * f))), k));
    }

    /**
     * Factors for units 1 to 3 are rounded (for example 0.75 for hPa to mmHg), so scale followed
     * by unscale returns the same value, but the converted values are approximate.
     */
    public static float scaleByUnit(float pressureBase) {
        switch (GeneralPreferences.getPressure()) {
            case 1:
                return pressureBase * .03f;
            case 2:
                return pressureBase * .1f;
            case 3:
                return pressureBase * .75f;
            case 0:
            default:
                return pressureBase;
        }
    }

    public static float compensateAltitude(float pointValue) {
        // Shifts the pressure by 0.12 per meter of altitude, so the result is the same for metric
        // and imperial settings.
        return pointValue - getAltitudeMeters(pointValue) * 0.12f;
    }

    public static float unscaleByUnit(float pressureScaled) {
        switch (GeneralPreferences.getPressure()) {
            case 1:
                return pressureScaled / .03f;
            case 2:
                return pressureScaled / .1f;
            case 3:
                return pressureScaled / .75f;
            case 0:
            default:
                return pressureScaled;
        }
    }

    public static String getPressureUnitName() {
        // The stored pressure unit indexes the array directly and must stay within its bounds.
        return TheApp.getAppContext().getResources().getStringArray(R.array.values_pressure)[GeneralPreferences.getPressure()];
    }

    /**
     * Registers the listener on the phone's pressure sensor, if there is one
     * @param eventListener listener for pressure events
     * @return sensor manager or null if unavailable
     */
    public static SensorManager registerPressureSensor(SensorEventListener eventListener) {
        //set if phone has pressure sensor
        SensorManager mSensorManager = (SensorManager) TheApp.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null)
                mSensorManager.registerListener(eventListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);

            // Saved only when a sensor manager exists; otherwise the flag keeps its last value.
            GeneralPreferences.setHasPhonePressureSensor(pressureSensor != null);
        }
        return mSensorManager;
    }

    /**
     * Show pressure notifications based on weather change
     * @return time of the saved value or 0 if nothing was saved
     */
    public static long updatePressureNotifications(float pressure) {
        long ts = System.currentTimeMillis();
        // Samples are saved at most once a minute, and -1000 marks a missing reading that is
        // skipped; both cases return 0.
        if (ts - GeneralPreferences.getPressureSavedTs() > 60 * 1000 && pressure != UpdateDataHolder.NO_VALUE) {
            GeneralPreferences.setPressureSavedTs(ts);
            GeneralPreferences.setCurrentPressure(pressure);
        } else {
            return 0;
        }
        //then need to check if we need to put new point value and don't send notifications
        if (ts - GeneralPreferences.getPressureTs() > 60 * 60 * 1000) {
            GeneralPreferences.setPressureTs(ts);
            GeneralPreferences.setPressurePoint(pressure);
            return ts;
        } else if (!GeneralPreferences.isPressureFastNotice()) {
            return ts;
        }

        //now we have pressure point value that was saved within the last hour
        float prevPressure = GeneralPreferences.getPressurePoint();
        //now check difference in pressures
        float sunny = 1022.58f;
        float cloudyLow = 1009.25f;
        // Both thresholds are lowered by altitude so that station pressure is compared rather than
        // sea-level pressure.
        sunny = PressureUtils.compensateAltitude(sunny);
        cloudyLow = PressureUtils.compensateAltitude(cloudyLow);
        int lastNotice = GeneralPreferences.getPressureLastNotice();
        // A change of 2 hPa or more from the hourly reference sets off the check; a repeat of the
        // last notice is suppressed.
        if (pressure - prevPressure >= 2) {
            //pressure increased by 2hPa
            if (pressure > sunny && lastNotice != R.string.label_notify_sun) {
                //skip if last notice was equal to this
                GeneralPreferences.setPressureLastNotice(R.string.label_notify_sun);
                // The text shows the current pressure in the chosen display unit.
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_sun, TheApp.getAppContext().getResources().getString(R.string.label_notify_sun, scaleByUnit(GeneralPreferences.getCurrentPressure()), PressureUtils.getPressureUnitName()));
            } else if (pressure < cloudyLow && lastNotice != R.string.label_notify_partly_cloud) {
                //skip if last notice was equal to this
                GeneralPreferences.setPressureLastNotice(R.string.label_notify_partly_cloud);
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_partly_cloud, TheApp.getAppContext().getResources().getString(R.string.label_notify_partly_cloud, scaleByUnit(GeneralPreferences.getCurrentPressure()), PressureUtils.getPressureUnitName()));
            }
        } else if (pressure - prevPressure <= -2) {
            //pressure dropped by 2hPa
            if (pressure >= sunny && lastNotice != R.string.label_notify_cloud) {
                //skip if last notice was equal to this
                GeneralPreferences.setPressureLastNotice(R.string.label_notify_cloud);
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_cloud, TheApp.getAppContext().getResources().getString(R.string.label_notify_cloud, scaleByUnit(GeneralPreferences.getCurrentPressure()), PressureUtils.getPressureUnitName()));
            } else if (pressure >= cloudyLow && pressure < sunny && lastNotice != R.string.label_notify_rain) {
                //skip if last notice was equal to this
                GeneralPreferences.setPressureLastNotice(R.string.label_notify_rain);
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_rain, TheApp.getAppContext().getResources().getString(R.string.label_notify_rain, scaleByUnit(GeneralPreferences.getCurrentPressure()), PressureUtils.getPressureUnitName()));
            } else if (pressure < cloudyLow && lastNotice != R.string.label_notify_storm) {
                //skip if last notice was equal to this
                GeneralPreferences.setPressureLastNotice(R.string.label_notify_storm);
                NotificationHelper.showWeatherNotification(R.drawable.ic_weather_storm, TheApp.getAppContext().getResources().getString(R.string.label_notify_storm, scaleByUnit(GeneralPreferences.getCurrentPressure()), PressureUtils.getPressureUnitName()));
            }
        }
        return ts;
    }

    public static void unregisterPressureSensor(SensorManager sensorManager, SensorEventListener eventListener) {
        //unregister pressure sensor
        if (sensorManager != null && eventListener != null)
            sensorManager.unregisterListener(eventListener);
    }
}
