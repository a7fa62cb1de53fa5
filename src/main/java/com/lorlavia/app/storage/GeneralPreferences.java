/*
 * Persists the app's settings, its list of known devices and the latest sensor readings as
 * key-value entries. Most go through the static PreferenceStore, and only the language uses the
 * default SharedPreferences. Every member is static: getters return the stored value or a fixed
 * default when the key is absent, and setters write it back, with several setters removing the
 * entry when given null. Some keys carry the saved device MAC as a prefix or suffix, so
 * getDeviceMac decides which entry a per-device call touches. The two firmware records and the
 * language are also held in static fields until they are cleared or replaced. The connected-device
 * map is stored as one Gson JSON string, and each change loads, edits and re-saves the whole map.
 */
package com.lorlavia.app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorlavia.app.data.ConnectedDataHolder;
import com.lorlavia.app.data.ExtendedUpdateDataHolder;
import com.lorlavia.app.data.FirmwareVersion;
import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.AnalyticsEvents;
import com.lorlavia.app.utils.MediaUtils;
import com.lorlavia.ble.UpdateDataHolder;
import com.google.gson.reflect.TypeToken;

import common.prefs.store.PreferenceStore;

import java.util.HashMap;

/**
 * All state lives in the backing stores plus three static caches (currentFirmware, newFirmware,
 * languageCache), so callers use the static methods directly and no instance carries data.
 */
public class GeneralPreferences {
    /**
     * In-memory copy of the current firmware record, filled by the first successful
     * getCurrentFirmware read or by setCurrentFirmware. It is not tied to a MAC, so it keeps
     * returning the loaded value after the saved MAC changes, until clearCachedFirmware or the
     * setter replaces it.
     */
    private static FirmwareVersion currentFirmware;
    /**
     * Same caching rule as currentFirmware, for the record read and written by getNewFirmware and
     * setNewFirmware.
     */
    private static FirmwareVersion newFirmware;

    /**
     * Language index cached after the first getLanguage call; null means it has not been read yet
     * in this process.
     */
    private static Integer languageCache;

    /**
     * Returns the cached record if there is one; otherwise it reads the JSON stored under the
     * MAC-prefixed key and caches the parsed result. A missing key or JSON that Gson cannot parse
     * yields null and leaves the cache empty, so the next call reads the store again. Example:
     * with saved MAC m1 it reads "m1_com.lorlavia.app.pref.GENERAL_PREF_NEW_FW"; with no MAC
     * saved, Java string concatenation makes the prefix "null_".
     */
    public static FirmwareVersion getNewFirmware() {
        if (newFirmware != null) {
            return newFirmware;
        }
        // The literal already starts with the underscore that the setter adds separately, so the
        // getter and setter build the same key.
        final String str = PreferenceStore.getString(getDeviceMac() + "_com.lorlavia.app.pref.GENERAL_PREF_NEW_FW", null);
        if (str != null) {
            try {
                // The assignment caches and returns in one step; if fromJson throws, the field
                // stays null and the method falls through to return null.
                return newFirmware = MediaUtils.getGson().fromJson(str, FirmwareVersion.class);
            } catch (Exception e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Updates the cache first and then the store. A null argument both clears the cache and
     * removes the stored entry, so a later getNewFirmware also returns null.
     */
    public static void setNewFirmware(FirmwareVersion newFw) {
        GeneralPreferences.newFirmware = newFw;
        if (newFw == null) {
            PreferenceStore.remove(getDeviceMac() + "_" + "com.lorlavia.app.pref.GENERAL_PREF_NEW_FW");
        } else {
            PreferenceStore.putString(getDeviceMac() + "_" + "com.lorlavia.app.pref.GENERAL_PREF_NEW_FW", MediaUtils.getGson().toJson(newFw));
        }
    }

    /**
     * Returns a constant false without reading any stored value.
     */
    public static boolean isFeatureDisabled() {
        return false;
    }

    /**
     * Same cache-then-store lookup as getNewFirmware, under its own MAC-prefixed key; a missing
     * key or a parse failure returns null.
     */
    public static FirmwareVersion getCurrentFirmware() {
        if (currentFirmware != null) {
            return currentFirmware;
        }
        final String str = PreferenceStore.getString(getDeviceMac() + "_com.lorlavia.app.pref.GENERAL_PREF_CURRENT_FW_V2", null);
        if (str != null) {
            try {
                return currentFirmware = MediaUtils.getGson().fromJson(str, FirmwareVersion.class);
            } catch (Exception e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Mirrors setNewFirmware: the cache is set first, and null removes the MAC-prefixed entry
     * instead of storing anything.
     */
    public static void setCurrentFirmware(FirmwareVersion newFw) {
        GeneralPreferences.currentFirmware = newFw;
        if (newFw == null) {
            PreferenceStore.remove(getDeviceMac() + "_" + "com.lorlavia.app.pref.GENERAL_PREF_CURRENT_FW_V2");
        } else {
            PreferenceStore.putString(getDeviceMac() + "_" + "com.lorlavia.app.pref.GENERAL_PREF_CURRENT_FW_V2", MediaUtils.getGson().toJson(newFw));
        }
    }

    /**
     * 0 when no upload time has been stored.
     */
    public static long getLatestUploadTime() {
        return PreferenceStore.getLong("com.lorlavia.app.pref.GENERAL_PREF_LATEST_UPLOAD_TIME", 0);
    }

    public static void setLatestUploadTime(long val) {
        PreferenceStore.putLong("com.lorlavia.app.pref.GENERAL_PREF_LATEST_UPLOAD_TIME", val);
    }

    /**
     * Always returns a new holder. The version and MAC fields are copied only when the given MAC
     * is a key in the saved device map; otherwise the holder keeps its constructor defaults. Each
     * call parses the whole stored map.
     */
    public static ExtendedUpdateDataHolder getExtendedDataHolder(final String mac) {
        final ExtendedUpdateDataHolder dataHolder = new ExtendedUpdateDataHolder();
        final ConnectedDataHolder connectedHolder = loadConnectedDevices().get(mac);
        if (connectedHolder != null) {
            dataHolder.setFwVer(connectedHolder.getFwVer());
            dataHolder.setHwVer(connectedHolder.getHwVer());
            dataHolder.setMac(connectedHolder.getMac());
        }
        return dataHolder;
    }

    /**
     * null when no token has been stored.
     */
    public static String getFirebaseToken() {
        return PreferenceStore.getString(KEY_FIREBASE_TOKEN, null);
    }

    /**
     * null removes the entry rather than writing anything, so getFirebaseToken falls back to its
     * null default.
     */
    public static void setFirebaseToken(final String token) {
        if (token == null) {
            PreferenceStore.remove(KEY_FIREBASE_TOKEN);
        } else {
            PreferenceStore.putString(KEY_FIREBASE_TOKEN, token);
        }
    }

    /**
     * 0 when no expiration has been stored.
     */
    public static long getFirebaseTokenExpiration() {
        return PreferenceStore.getLong("com.lorlavia.app.pref.GENERAL_PREF_FIREBASE_TOKEN_EXPIRATION", 0);
    }

    public static void setFirebaseTokenExpiration(long millis) {
        PreferenceStore.putLong("com.lorlavia.app.pref.GENERAL_PREF_FIREBASE_TOKEN_EXPIRATION", millis);
    }

    /**
     * True when no device is saved (no MAC). Demo mode has the MAC "demo", so it is not counted
     * here.
     */
    public static boolean isWithoutDevice() {
        // TextUtils.isEmpty treats both a null MAC and an empty string as no device.
        return TextUtils.isEmpty(GeneralPreferences.getDeviceMac());
    }

    /**
     * A real device is saved: neither no device nor demo mode.
     */
    public static boolean isDeviceEnabled() {
        return !isWithoutDevice() && !isDemoMode();
    }

    /**
     * Keeping a live connection needs a real device, so demo mode does not support it.
     */
    public static boolean isKeepConnectionSupported() {
        return !isDemoMode();
    }

    /**
     * Demo mode depends only on the saved MAC being the literal "demo"; TextUtils.equals returns
     * false for a null MAC, so no saved device is not demo mode.
     */
    public static boolean isDemoMode() {
        return TextUtils.equals(GeneralPreferences.getDeviceMac(), "demo");
    }

    /**
     * Inserts or replaces the entry keyed by the holder's MAC, overwriting the versions of a
     * device already saved. Unlike registerDevice, it stamps no connect time and sends no
     * analytics.
     */
    public static void putConnectedDevice(final String deviceMac, final int hwVersion, final String fwVersion) {
        final ConnectedDataHolder holder = new ConnectedDataHolder(fwVersion, hwVersion, deviceMac);
        HashMap<String, ConnectedDataHolder> connectedDevices = loadConnectedDevices();
        connectedDevices.put(holder.getMac(), holder);
        saveConnectedDevices(connectedDevices);
    }

    /**
     * A null holder is ignored. Only a MAC not yet in the map counts as new: the connect time is
     * stamped and analytics receive the device count including this one. Example: with two devices
     * saved, a new one reports 3. A known MAC only has its versions refreshed.
     */
    public static void registerDevice(UpdateDataHolder dataHolder) {
        if (dataHolder != null) {
            final ConnectedDataHolder connectedHolder = new ConnectedDataHolder(dataHolder.getFwVer(), dataHolder.getHwVer(), dataHolder.getMac());
            HashMap<String, ConnectedDataHolder> connectedDevices = loadConnectedDevices();
            if (!connectedDevices.containsKey(connectedHolder.getMac())) {
                // setConnectTime builds its key from the MAC currently returned by getDeviceMac,
                // not from the MAC being registered here.
                GeneralPreferences.setConnectTime(System.currentTimeMillis());
                AnalyticsEvents.setUserDeviceProperties(dataHolder, connectedDevices.size() + 1);
            }
            // The put comes after the containsKey check so that the check sees the map as it was
            // before this device was added.
            connectedDevices.put(connectedHolder.getMac(), connectedHolder);
            saveConnectedDevices(connectedDevices);
        }
    }

    /**
     * Removing a MAC that is not in the map still rewrites the unchanged map to the store.
     */
    public static void removeConnectedDevice(final String mac) {
        HashMap<String, ConnectedDataHolder> connectedDevices = loadConnectedDevices();
        connectedDevices.remove(mac);
        saveConnectedDevices(connectedDevices);
    }

    /**
     * The whole map is stored as one JSON string; null deletes the key, after which
     * loadConnectedDevices returns an empty map.
     */
    public static void saveConnectedDevices(HashMap<String, ConnectedDataHolder> connectedDevices) {
        if (connectedDevices == null) {
            PreferenceStore.remove(KEY_CONNECTED_DEVICES);
        } else {
            PreferenceStore.putString(KEY_CONNECTED_DEVICES, MediaUtils.getGson().toJson(connectedDevices));
        }
    }

    /**
     * Parses a fresh mutable map on every call; a missing key or unparsable JSON gives an empty
     * HashMap. Edits to the returned map persist only once it is passed to saveConnectedDevices.
     */
    public static HashMap<String, ConnectedDataHolder> loadConnectedDevices() {
        final String str = PreferenceStore.getString(KEY_CONNECTED_DEVICES, null);
        if (str != null) {
            try {
                // The anonymous TypeToken subclass keeps the generic type at run time, so Gson
                // builds ConnectedDataHolder values instead of generic nested maps.
                return MediaUtils.getGson().fromJson(str, new TypeToken<HashMap<String, ConnectedDataHolder>>() {
                }.getType());
            } catch (Exception e) {
                //ignore
            }
        }
        return new HashMap<String, ConnectedDataHolder>();
    }

    /**
     * Defaults to 0.5 when no threshold is stored.
     */
    public static float getVocNotificationValue() {
        return PreferenceStore.getFloat(KEY_VOC_NOTIFICATION_VALUE, 0.5f);
    }

    public static void setVocNotificationValue(final float val) {
        PreferenceStore.putFloat(KEY_VOC_NOTIFICATION_VALUE, val);
    }

    /**
     * false until the user's choice is stored.
     */
    public static boolean isVocNotification() {
        return PreferenceStore.getBoolean(KEY_VOC_NOTIFICATION, false);
    }

    public static void setVocNotification(final boolean val) {
        PreferenceStore.putBoolean(KEY_VOC_NOTIFICATION, val);
    }

    public static boolean isBatteryNotified() {
        return PreferenceStore.getBoolean(KEY_BATTERY_NOTIFIED, false);
    }

    public static void setBatteryNotified(final boolean val) {
        PreferenceStore.putBoolean(KEY_BATTERY_NOTIFIED, val);
    }

    /**
     * 0 until a count has been stored.
     */
    public static int getBatteryCount() {
        return PreferenceStore.getInt(KEY_BATTERY_COUNT, 0);
    }

    public static void setBatteryCount(final int val) {
        PreferenceStore.putInt(KEY_BATTERY_COUNT, val);
    }

    public static long getPressureTs() {
        return PreferenceStore.getLong(KEY_PRESSURE_TS, 0);
    }

    /**
     * As a static synchronized method, this shares the class lock with the other synchronized
     * setters, so those writes run one at a time; the getters take no lock. The boxed Long is
     * unboxed for putLong, so a null argument throws NullPointerException.
     */
    public static synchronized void setPressureTs(final Long val) {
        PreferenceStore.putLong(KEY_PRESSURE_TS, val);
    }

    public static long getPressureSavedTs() {
        return PreferenceStore.getLong(KEY_PRESSURE_SAVED_TS, 0);
    }

    /**
     * Same locking and null-unboxing rule as setPressureTs.
     */
    public static synchronized void setPressureSavedTs(final Long val) {
        PreferenceStore.putLong(KEY_PRESSURE_SAVED_TS, val);
    }

    public static float getPressurePoint() {
        return PreferenceStore.getFloat(KEY_PRESSURE_POINT, 0f);
    }

    /**
     * The boxed Float is unboxed for putFloat, so null throws NullPointerException.
     */
    public static synchronized void setPressurePoint(final Float val) {
        PreferenceStore.putFloat(KEY_PRESSURE_POINT, val);
    }

    public static int getPressureLastNotice() {
        return PreferenceStore.getInt(KEY_PRESSURE_LAST_NOTICE, 0);
    }

    /**
     * Synchronized like the other pressure setters, although its argument is a primitive int and
     * cannot be null.
     */
    public static synchronized void setPressureLastNotice(final int val) {
        PreferenceStore.putInt(KEY_PRESSURE_LAST_NOTICE, val);
    }

    public static boolean isPressureFastNotice() {
        return PreferenceStore.getBoolean(KEY_PRESSURE_FAST_NOTICE, false);
    }

    public static void setPressureFastNotice(final boolean val) {
        PreferenceStore.putBoolean(KEY_PRESSURE_FAST_NOTICE, val);
    }

    public static int getPressure() {
        return PreferenceStore.getInt(KEY_PRESSURE, 0);
    }

    public static void setPressure(final int val) {
        PreferenceStore.putInt(KEY_PRESSURE, val);
    }

    /**
     * 0 when no pressure calibration has been stored.
     */
    public static float getPressureCalibration() {
        return PreferenceStore.getFloat(KEY_PRESSURE_CALIBRATION, 0);
    }

    public static void setPressureCalibration(float val) {
        PreferenceStore.putFloat(KEY_PRESSURE_CALIBRATION, val);
    }

    public static int getPmTimerOn() {
        return PreferenceStore.getInt(KEY_PM_TIMER_ON, 0);
    }

    public static void setPmTimerOn(final int val) {
        PreferenceStore.putInt(KEY_PM_TIMER_ON, val);
    }

    public static int getPmTimerOff() {
        return PreferenceStore.getInt(KEY_PM_TIMER_OFF, 0);
    }

    public static void setPmTimerOff(final int val) {
        PreferenceStore.putInt(KEY_PM_TIMER_OFF, val);
    }

    public static int getPmMode() {
        return PreferenceStore.getInt(KEY_PM_MODE, 0);
    }

    public static void setPmMode(int val) {
        PreferenceStore.putInt(KEY_PM_MODE, val);
    }

    public static void setMode(int val) {
        PreferenceStore.putInt(KEY_MODE, val);
    }

    public static boolean isPmModeAlwaysOnCharging() {
        return PreferenceStore.getBoolean(KEY_PM_MODE_ALWAYS_ON_CHARGING, false);
    }

    public static boolean isPmModeCustom() {
        return PreferenceStore.getBoolean(KEY_PM_MODE_CUSTOM, false);
    }

    public static void setPmModeCustom(boolean val) {
        PreferenceStore.putBoolean(KEY_PM_MODE_CUSTOM, val);
    }

    /**
     * Drops only the two in-memory firmware records; the stored JSON stays. The next getter call
     * reloads from the key of whichever MAC is saved at that moment.
     */
    public static void clearCachedFirmware() {
        currentFirmware = null;
        newFirmware = null;
    }

    /**
     * The key is KEY_CONNECT_TIME followed by the MAC, e.g.
     * "com.lorlavia.app.pref.GENERAL_CONNECT_TIME_m1"; the result is 0 when that device has no
     * stored time.
     */
    public static long getConnectTime() {
        return PreferenceStore.getLong(KEY_CONNECT_TIME + getDeviceMac(), 0);
    }

    public static void setConnectTime(long time) {
        PreferenceStore.putLong(KEY_CONNECT_TIME + getDeviceMac(), time);
    }

    public static long getScoreResetDate() {
        return PreferenceStore.getLong(KEY_SCORE_RESET_DATE, 0);
    }

    public static void setScoreResetDate(long time) {
        PreferenceStore.putLong(KEY_SCORE_RESET_DATE, time);
    }

    /**
     * Defaults to true, so automatic sea level applies until it is turned off.
     */
    public static boolean isAutoSeaLevel() {
        return PreferenceStore.getBoolean(KEY_IS_AUTO_SEA_LEVEL, true);
    }

    public static void setAutoSeaLevel(boolean val) {
        PreferenceStore.putBoolean(KEY_IS_AUTO_SEA_LEVEL, val);
    }

    /**
     * Per-device value: the saved MAC is appended to the key, so switching devices reads and
     * writes a different sync time.
     */
    public static void setAqiSyncTime(long time) {
        PreferenceStore.putLong("com.lorlavia.app.pref.GENERAL_AQI_SYNC_TIME_" + getDeviceMac(), time);
    }

    public static long getAqiSyncTime() {
        return PreferenceStore.getLong("com.lorlavia.app.pref.GENERAL_AQI_SYNC_TIME_" + getDeviceMac(), 0);
    }

    /**
     * Demo mode reports hardware version 4 through getHwVersion, so in demo the stored mode is
     * read; every other version returns 0 whatever is stored.
     */
    public static int getAqiMode() {
        //Aqi is supported only for #4
        if (GeneralPreferences.getHwVersion() == 4) {
            return PreferenceStore.getInt(KEY_AQI_MODE, 0);
        }
        return 0;
    }

    public static void setAqiMode(int val) {
        PreferenceStore.putInt(KEY_AQI_MODE, val);
    }

    /**
     * Per-device flag keyed by KEY_AQI_UPGRADED followed by the MAC; false when this device has
     * none stored.
     */
    public static boolean isAqiUpgraded() {
        return PreferenceStore.getBoolean(KEY_AQI_UPGRADED + getDeviceMac(), false);
    }

    public static void setAqiUpgraded(final boolean upgraded) {
        PreferenceStore.putBoolean(KEY_AQI_UPGRADED + getDeviceMac(), upgraded);
    }

    public static String getEmail() {
        return PreferenceStore.getString(KEY_EMAIL, null);
    }

    public static void setEmail(final String email) {
        PreferenceStore.putString(KEY_EMAIL, email);
    }

    public static boolean isCanRecalibrate() {
        return PreferenceStore.getBoolean(KEY_CAN_RECALIBRATE, false);
    }

    public static void setCanRecalibrate(boolean val) {
        PreferenceStore.putBoolean(KEY_CAN_RECALIBRATE, val);
    }

    public static boolean isRated() {
        return PreferenceStore.getBoolean(KEY_IS_RATED, false);
    }

    public static void setRated(boolean val) {
        PreferenceStore.putBoolean(KEY_IS_RATED, val);
    }

    /**
     * 0 until a count has been stored.
     */
    public static int getRateCounter() {
        return PreferenceStore.getInt(KEY_RATE_COUNTER, 0);
    }

    public static void setRateCounter(int val) {
        PreferenceStore.putInt(KEY_RATE_COUNTER, val);
    }

    public static int getUnits() {
        return PreferenceStore.getInt(KEY_UNITS, 0);
    }

    public static void setUnits(int val) {
        PreferenceStore.putInt(KEY_UNITS, val);
    }

    /**
     * Defaults to 2 when no status is stored.
     */
    public static int getFeelStatus() {
        return PreferenceStore.getInt(KEY_FEEL_STATUS, 2);
    }

    public static void setFeelStatus(int status) {
        PreferenceStore.putInt(KEY_FEEL_STATUS, status);
    }

    public static int getSyncTime() {
        return PreferenceStore.getInt(KEY_SYNC_TIME, 0);
    }

    public static void setSyncTime(int val) {
        PreferenceStore.putInt(KEY_SYNC_TIME, val);
    }

    /**
     * 0 until the first run has been recorded.
     */
    public static long getFirstRunTime() {
        // A stored value of 0 reads the same as one never recorded.
        return PreferenceStore.getLong(KEY_FIRST_RUN_TIME, 0);
    }

    public static void setFirstRunTime(long time) {
        PreferenceStore.putLong(KEY_FIRST_RUN_TIME, time);
    }

    public static int getAvgTime() {
        return PreferenceStore.getInt(KEY_AVG_TIME, 0);
    }

    public static void setAvgTime(int val) {
        PreferenceStore.putInt(KEY_AVG_TIME, val);
    }

    /**
     * Defaults to 288.25 when no temperature is stored.
     */
    public static float getTemperature() {
        return PreferenceStore.getFloat(KEY_TEMPERATURE, 288.25f);
    }

    /**
     * Unboxes the Float, so a null argument throws NullPointerException.
     */
    public static synchronized void setTemperature(final Float temperature) {
        PreferenceStore.putFloat(KEY_TEMPERATURE, temperature);
    }

    public static float getTempCalibration() {
        return PreferenceStore.getFloat(KEY_TEMP_CALIBRATION, 0);
    }

    public static void setTempCalibration(float temp) {
        PreferenceStore.putFloat(KEY_TEMP_CALIBRATION, temp);
    }

    public static int getHumCalibration() {
        return PreferenceStore.getInt(KEY_HUM_CALIBRATION, 0);
    }

    public static void setHumCalibration(int val) {
        PreferenceStore.putInt(KEY_HUM_CALIBRATION, val);
    }

    /**
     * Defaults to 22 when unset; getTempTop below defaults to 27.
     */
    public static int getTempBottom() {
        return PreferenceStore.getInt(KEY_TEMP_BOTTOM, 22);
    }

    public static int getTempTop() {
        return PreferenceStore.getInt(KEY_TEMP_TOP, 27);
    }

    public static float getCurrentPressure() {
        return PreferenceStore.getFloat(KEY_CURRENT_PRESSURE, 0);
    }

    /**
     * Values of 0 or below are dropped, so the last positive pressure stays stored; e.g. passing 0
     * leaves the previous value. The comparison unboxes the Float, so null throws
     * NullPointerException.
     */
    public static synchronized void setCurrentPressure(final Float pressure) {
        if (pressure > 0) {
            PreferenceStore.putFloat(KEY_CURRENT_PRESSURE, pressure);
        }
    }

    public static void setCurrentHwVer(final int hwVer) {
        PreferenceStore.putInt(KEY_CURRENT_HW_VER, hwVer);
    }

    /**
     * Stored version, which is 0 when unset or after resetAll; demo mode skips the store entirely.
     */
    public static int getHwVersion() {
        //Demo mode behaves as hardware version 4
        if (GeneralPreferences.isDemoMode()) {
            return 4;
        }
        return PreferenceStore.getInt(KEY_CURRENT_HW_VER, 0);
    }

    /**
     * True only when getHwVersion returns 4, which includes demo mode.
     */
    public static boolean isHwVersionFour() {
        int hwVer = getHwVersion();
        return hwVer != -1000 && hwVer == 4;
    }

    /**
     * A strict comparison: version 3 passes, as does demo mode (reported as 4), while 2 and the
     * unset 0 fail.
     */
    public static boolean isHwAboveTwo() {
        return getHwVersion() > 2;
    }

    /**
     * Per-device key (MAC, underscore, key name), the same form that getCurrentFwVer reads; null
     * removes the entry.
     */
    public static void setCurrentFwVer(final String fwVer) {
        if (fwVer == null) {
            PreferenceStore.remove(getDeviceMac() + "_" + KEY_CURRENT_FW_VER);
        } else {
            PreferenceStore.putString(getDeviceMac() + "_" + KEY_CURRENT_FW_VER, fwVer);
        }
    }

    /**
     * Passes the stored string, which may be null, to AirQualityUtils.isSpecialCode and returns
     * its answer.
     */
    public static boolean isCurrentFwUnknown() {
        return AirQualityUtils.isSpecialCode(getCurrentFwVer());
    }

    public static String getCurrentFwVer() {
        return PreferenceStore.getString(getDeviceMac() + "_" + KEY_CURRENT_FW_VER, null);
    }

    /**
     * A stored firmware record, from the cache or from JSON, decides outright through its
     * mIsHistoryAvailable flag; the version-string fallback runs only when there is no record.
     * Fetching the record also fills the static cache as a side effect.
     */
    public static boolean isHistoryAvailable() {
        FirmwareVersion firmware = GeneralPreferences.getCurrentFirmware();
        if (firmware == null) {
            final String fwVer = GeneralPreferences.getCurrentFwVer();
            // This runs before the prefix tests, so a version that isSpecialCode flags yields
            // false even on hardware above 2.
            if (GeneralPreferences.isCurrentFwUnknown()) {
                return false;
            }
            // The prefix checks are case-insensitive. Hardware above 2 already returns true here,
            // but only when fwVer is non-null. With a null fwVer, the return below decides.
            if (fwVer != null && (fwVer.toLowerCase().startsWith("70.03") || fwVer.toLowerCase().startsWith("72") || GeneralPreferences.isHwAboveTwo())) {
                return true;
            }
            // This is reached when fwVer is null, or when no prefix matched on hardware 2 or
            // below. Example: fwVer "1.0" with hardware 2 returns true, and with hardware 1
            // returns false.
            return GeneralPreferences.getHwVersion() >= 2;
        }
        return firmware.mIsHistoryAvailable;
    }

    /**
     * Defaults to 1013.25 when no value is stored.
     */
    public static float getSeaLevelPressure() {
        return PreferenceStore.getFloat(KEY_SEA_LEVEL_PRESSURE, 1013.25f);
    }

    public static synchronized void setSeaLevelPressure(final Float seaLevelPressure) {
        PreferenceStore.putFloat(KEY_SEA_LEVEL_PRESSURE, seaLevelPressure);
    }

    /**
     * Reads the default SharedPreferences, not PreferenceStore, and only on the first call. After
     * that the static cache answers and the Context argument is not used. Defaults to 0.
     */
    public static int getLanguage(Context context) {
        if (languageCache == null) {
            languageCache = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LANGUAGE, 0);
        }
        return languageCache;
    }

    /**
     * commit writes synchronously before returning; the annotation silences lint's advice to use
     * apply instead.
     */
    @SuppressLint("ApplySharedPref")
    public static void setLanguage(Context context, int val) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The cache is set before the write, so getLanguage returns the new value at once;
        // commit's boolean result is ignored.
        languageCache = val;
        preferences.edit().putInt(KEY_LANGUAGE, val).commit();
    }

    public static long getLatestUploadStatTime() {
        return PreferenceStore.getLong(KEY_LATEST_UPLOAD_STAT_TIME, 0);
    }

    public static void setLatestUploadStatTime(long time) {
        PreferenceStore.putLong(KEY_LATEST_UPLOAD_STAT_TIME, time);
    }

    /**
     * Clears the device map, the saved MAC and the firmware entries, and stores hardware version
     * 0, which getHwVersion returns just as it would for an unset key. The two firmware setters,
     * called with null, also empty the static caches. Other settings such as calibrations and
     * notification choices are kept.
     */
    public static void resetAll() {
        GeneralPreferences.saveConnectedDevices(null);
        GeneralPreferences.setDeviceMac(null);
        GeneralPreferences.setCurrentHwVer(0);
        GeneralPreferences.setCurrentFwVer(null);
        GeneralPreferences.setCurrentFirmware(null);
        GeneralPreferences.setNewFirmware(null);
    }

    /**
     * Many getters and setters here build their key from this value, so changing it redirects all
     * of those per-device reads and writes.
     */
    public static String getDeviceMac() {
        return PreferenceStore.getString(KEY_DEVICE_MAC, null);
    }

    /**
     * null removes the key, which makes isWithoutDevice return true.
     */
    public static void setDeviceMac(String deviceMac) {
        if (deviceMac == null) {
            PreferenceStore.remove(KEY_DEVICE_MAC);
        } else {
            PreferenceStore.putString(KEY_DEVICE_MAC, deviceMac);
        }
    }

    /**
     * Defaults to enabled.
     */
    public static boolean isHumNotificationEnabled() {
        return PreferenceStore.getBoolean(KEY_HUM_NOTIFICATION, true);
    }

    public static void setHumNotification(boolean val) {
        PreferenceStore.putBoolean(KEY_HUM_NOTIFICATION, val);
    }

    /**
     * Defaults to 15 when no threshold is stored.
     */
    public static int getHumNotificationValue() {
        return PreferenceStore.getInt(KEY_HUM_NOTIFICATION_VALUE, 15);
    }

    public static void setHumNotificationValue(int val) {
        PreferenceStore.putInt(KEY_HUM_NOTIFICATION_VALUE, val);
    }

    /**
     * With no stored timestamp, the default 0 makes the difference the whole current epoch time,
     * so the first check is always due. The test is strict: exactly 1,800,000 ms after the last
     * warning is not yet due, and 1,800,001 ms is.
     */
    public static boolean isHumWarningDue() {
        final long ts = PreferenceStore.getLong(KEY_LAST_WARNING_HUM_TS, 0);
        //30 minutes since the last humidity warning
        return (System.currentTimeMillis() - ts) > 1800000L;
    }

    /**
     * Same rule with a 300,000 ms window: with no timestamp it is due at once, and exactly 300,000
     * ms after the last warning it is not yet due.
     */
    public static boolean isAqsWarningDue() {
        final long ts = PreferenceStore.getLong(KEY_LAST_WARNING_AQS_TS, 0);
        //5 minutes since the last AQS warning
        return (System.currentTimeMillis() - ts) > 300000L;
    }

    /**
     * -1 until a warning level has been stored; getLastAqsWarning uses the same default.
     */
    public static int getLastHumWarning() {
        return PreferenceStore.getInt(KEY_LAST_WARNING_HUM, -1);
    }

    public static int getLastAqsWarning() {
        return PreferenceStore.getInt(KEY_LAST_WARNING_AQS, -1);
    }

    public static void setLastHumWarning(int val) {
        PreferenceStore.putInt(KEY_LAST_WARNING_HUM, val);
    }

    public static void setLastAqsWarning(int val) {
        PreferenceStore.putInt(KEY_LAST_WARNING_AQS, val);
    }

    public static void setLastHumWarningTs(final long ts) {
        PreferenceStore.putLong(KEY_LAST_WARNING_HUM_TS, ts);
    }

    public static void setLastAqsWarningTs(final long ts) {
        PreferenceStore.putLong(KEY_LAST_WARNING_AQS_TS, ts);
    }

    public static String getLastConst() {
        return PreferenceStore.getString(KEY_LAST_CONST, null);
    }

    public static String getLastRaw() {
        return PreferenceStore.getString(KEY_LAST_RAW, null);
    }

    /**
     * Defaults to UpdateDataHolder.NO_VALUE when no reading is stored; the PM10 and PM2.5 getters
     * below do the same.
     */
    public static float getLastPm1() {
        return PreferenceStore.getFloat(KEY_LAST_PM1, UpdateDataHolder.NO_VALUE);
    }

    public static float getLastPm10() {
        return PreferenceStore.getFloat(KEY_LAST_PM10, UpdateDataHolder.NO_VALUE);
    }

    public static float getLastPm25() {
        return PreferenceStore.getFloat(KEY_LAST_PM25, UpdateDataHolder.NO_VALUE);
    }

    /**
     * 0 until saveLastPmWithTimestamp has run.
     */
    public static long getLastPmTs() {
        return PreferenceStore.getLong(KEY_LAST_PM_TS, 0);
    }

    /**
     * Passes the value on unchanged, null included, unlike setLastRaw.
     */
    public static void setLastConst(String val) {
        PreferenceStore.putString(KEY_LAST_CONST, val);
    }

    /**
     * A null value is ignored, so the previous raw string stays stored.
     */
    public static void setLastRaw(String val) {
        if (val != null)
            PreferenceStore.putString(KEY_LAST_RAW, val);
    }

    public static void setLastVoc(float val) {
        PreferenceStore.putFloat(KEY_LAST_VOC, val);
    }

    /**
     * 0 when no VOC reading is stored.
     */
    public static float getLastVoc() {
        return PreferenceStore.getFloat(KEY_LAST_VOC, 0);
    }

    public static float getLastGpsAltitude() {
        return PreferenceStore.getFloat(KEY_LAST_GPS_ALTITUDE, 0);
    }

    public static void setLastGpsAltitude(float val) {
        PreferenceStore.putFloat(KEY_LAST_GPS_ALTITUDE, val);
    }

    public static int getLastAdc() {
        return PreferenceStore.getInt(KEY_LAST_ADC, 0);
    }

    public static void setLastAdc(int val) {
        PreferenceStore.putInt(KEY_LAST_ADC, val);
    }

    /**
     * Stamps the readings with the current wall-clock time in milliseconds.
     */
    public static void saveLastPm(float pm1, float pm25, float pm10) {
        saveLastPmWithTimestamp(pm1, pm25, pm10, System.currentTimeMillis());
    }

    /**
     * Writes the three readings and then their timestamp, each under its own key; the parameters
     * come in the order pm1, pm25, pm10.
     */
    public static void saveLastPmWithTimestamp(float pm1, float pm25, float pm10, long ts) {
        PreferenceStore.putFloat(KEY_LAST_PM1, pm1);
        PreferenceStore.putFloat(KEY_LAST_PM25, pm25);
        PreferenceStore.putFloat(KEY_LAST_PM10, pm10);
        PreferenceStore.putLong(KEY_LAST_PM_TS, ts);
    }

    public static void clearGenericPrefs(Context context) {
        // This re-initialises PreferenceStore on the named file. The name says clear, but it
        // only initialises the store.
        PreferenceStore.init(context, "com.lorlavia.app.pref.generic");
    }

    public static boolean isChatOpened() {
        return PreferenceStore.getBoolean(KEY_USER_CHAT_OPENED, false);
    }

    /**
     * false by default; canUsePressure uses the phone sensor only when both this flag and
     * isUsePhonePressureSensor are true.
     */
    public static boolean isHasPhonePressureSensor() {
        return PreferenceStore.getBoolean(GeneralPreferences.KEY_HAS_PHONE_PRESSURE_SENSOR, false);
    }

    public static void setHasPhonePressureSensor(final boolean value) {
        PreferenceStore.putBoolean(GeneralPreferences.KEY_HAS_PHONE_PRESSURE_SENSOR, value);
    }

    public static boolean isUsePhonePressureSensor() {
        return PreferenceStore.getBoolean(GeneralPreferences.KEY_USE_PHONE_PRESSURE_SENSOR, false);
    }

    public static void setUsePhonePressureSensor(final boolean value) {
        PreferenceStore.putBoolean(GeneralPreferences.KEY_USE_PHONE_PRESSURE_SENSOR, value);
    }

    /**
     * Defaults to true.
     */
    public static boolean isSendStat() {
        return PreferenceStore.getBoolean(KEY_SEND_STAT, true);
    }

    public static void setSendStat(boolean sendStat) {
        PreferenceStore.putBoolean(KEY_SEND_STAT, sendStat);
    }

    public static boolean isSendAllData() {
        return PreferenceStore.getBoolean(KEY_SEND_ALL_DATA, false);
    }

    public static void setSendAllData(boolean sendAllData) {
        PreferenceStore.putBoolean(KEY_SEND_ALL_DATA, sendAllData);
    }

    public static boolean isDevMenu() {
        return PreferenceStore.getBoolean(KEY_DEV_MENU, false);
    }

    public static void setDevMenu(boolean enabled) {
        PreferenceStore.putBoolean(KEY_DEV_MENU, enabled);
    }

    /**
     * Defaults to true; whether demo mode allows it is checked separately by
     * isKeepConnectionSupported.
     */
    public static boolean isKeepConnection() {
        return PreferenceStore.getBoolean(KEY_KEEP_CONNECTION, true);
    }

    public static void setKeepConnection(boolean enabled) {
        PreferenceStore.putBoolean(KEY_KEEP_CONNECTION, enabled);
    }

    /**
     * Defaults to true.
     */
    public static boolean isCalibrationReminder() {
        return PreferenceStore.getBoolean(KEY_CALIBRATION_REMINDER, true);
    }

    public static void setCalibrationReminder(boolean enabled) {
        PreferenceStore.putBoolean(KEY_CALIBRATION_REMINDER, enabled);
    }

    public static boolean isShowMeanSeaLevel() {
        return PreferenceStore.getBoolean(KEY_SHOW_MEAN_SEA_LEVEL, false);
    }

    public static void setShowMeanSeaLevel(boolean val) {
        PreferenceStore.putBoolean(KEY_SHOW_MEAN_SEA_LEVEL, val);
    }

    /**
     * Defaults to true.
     */
    public static boolean isUseGpsAltitude() {
        return PreferenceStore.getBoolean(KEY_USE_GPS_ALTITUDE, true);
    }

    public static void setUseGpsAltitude(boolean val) {
        PreferenceStore.putBoolean(KEY_USE_GPS_ALTITUDE, val);
    }

    /**
     * 0.0 when no elevation is stored.
     */
    public static float getElevation() {
        return PreferenceStore.getFloat(KEY_ELEVATION, 0.0f);
    }

    public static void setElevation(float val) {
        PreferenceStore.putFloat(KEY_ELEVATION, val);
    }

    /**
     * The stored flag defaults to true, but demo mode overrides it to false.
     */
    public static boolean isAqsNotificationEnabled() {
        //Disable AQS notification for demo
        return PreferenceStore.getBoolean(KEY_AQS_NOTIFICATION, true) && !isDemoMode();
    }

    public static void setAqsNotification(boolean val) {
        PreferenceStore.putBoolean(KEY_AQS_NOTIFICATION, val);
    }

    public static boolean isAqsCriticalNotification() {
        return PreferenceStore.getBoolean(KEY_AQS_CRITICAL_NOTIFICATION, false);
    }

    public static void setAqsCriticalNotification(boolean val) {
        PreferenceStore.putBoolean(KEY_AQS_CRITICAL_NOTIFICATION, val);
    }

    /**
     * Defaults to 40 when no threshold is stored.
     */
    public static int getAqsNotificationValue() {
        return PreferenceStore.getInt(KEY_AQS_NOTIFICATION_VALUE, 40);
    }

    public static void setAqsNotificationValue(int val) {
        PreferenceStore.putInt(KEY_AQS_NOTIFICATION_VALUE, val);
    }

    /**
     * Keys 7 and 8 share one app-wide entry; every other key has the saved MAC appended, so each
     * device has its own skip time. Example: key 3 with MAC m1 reads KEY_SKIP_TIME + "3_m1", while
     * key 7 reads KEY_SKIP_TIME + "7". The result is 0 when unset.
     */
    public static long getSkipTime(final int notificationKey) {
        if (notificationKey != 7 && notificationKey != 8) {
            //Some notifications can appear separately for every Lorlavia
            final String fullKey = KEY_SKIP_TIME + notificationKey + "_" + getDeviceMac();
            return PreferenceStore.getLong(fullKey, 0);
        }
        final String fullKey = KEY_SKIP_TIME + notificationKey;
        return PreferenceStore.getLong(fullKey, 0);
    }

    /**
     * Chooses the key by the same branch as getSkipTime, so for keys other than 7 and 8 a stored
     * time is read back only while the same MAC is saved.
     */
    public static void setSkipTime(final int notificationKey, final long time) {
        if (notificationKey != 7 && notificationKey != 8) {
            //Some notifications can appear separately for every Lorlavia
            final String fullKey = KEY_SKIP_TIME + notificationKey + "_" + getDeviceMac();
            PreferenceStore.putLong(fullKey, time);
        } else {
            final String fullKey = KEY_SKIP_TIME + notificationKey;
            PreferenceStore.putLong(fullKey, time);
        }
    }

    public static void setContributeGlobalMap(final boolean contributeGlobalMap) {
        PreferenceStore.putBoolean(KEY_CONTRIBUTE_GLOBAL_MAP, contributeGlobalMap);
    }

    /**
     * Defaults to true.
     */
    public static boolean isContributeGlobalMap() {
        return PreferenceStore.getBoolean(KEY_CONTRIBUTE_GLOBAL_MAP, true);
    }

    /**
     * 0 when no check time has been stored, as for the other check-time getters below.
     */
    public static long getLastMapCheckTime() {
        return PreferenceStore.getLong(KEY_LAST_MAP_CHECK_TIME, 0);
    }

    public static void setLastMapCheckTime(final long time) {
        PreferenceStore.putLong(KEY_LAST_MAP_CHECK_TIME, time);
    }

    /**
     * No setter is written here, so this returns 0 until something else writes the key.
     */
    public static long getLastForecastCheckTime() {
        return PreferenceStore.getLong(KEY_LAST_FORECAST_CHECK_TIME, 0);
    }

    public static long getLastNearestCheckTime() {
        return PreferenceStore.getLong(KEY_LAST_NEAREST_CHECK_TIME, 0);
    }

    public static void setLastNearestCheckTime(final long time) {
        PreferenceStore.putLong(KEY_LAST_NEAREST_CHECK_TIME, time);
    }

    public static long getLastNewsCheckTime() {
        return PreferenceStore.getLong(KEY_LAST_NEWS_CHECK_TIME, 0);
    }

    public static void setLastNewsCheckTime(final long time) {
        PreferenceStore.putLong(KEY_LAST_NEWS_CHECK_TIME, time);
    }

    public static long getLastWeatherCheckTime() {
        return PreferenceStore.getLong(KEY_LAST_WEATHER_CHECK_TIME, 0);
    }

    public static void setLastWeatherCheckTime(final long time) {
        PreferenceStore.putLong(KEY_LAST_WEATHER_CHECK_TIME, time);
    }

    public static long getFirmwareCheckTime() {
        return PreferenceStore.getLong(KEY_FIRMWARE_CHECK_TIME, 0);
    }

    public static void setFirmwareCheckTime(final long time) {
        PreferenceStore.putLong(KEY_FIRMWARE_CHECK_TIME, time);
    }

    /**
     * && binds tighter than ||, so this reads as (hardware above 2, or phone sensor present and
     * chosen) and not demo. Example: hardware 2 with both phone flags true gives true, and demo
     * mode gives false in every case.
     */
    public static boolean canUsePressure() {
        //Forbid pressure customization in demo mode
        return (isHwSupported() || GeneralPreferences.isHasPhonePressureSensor() && GeneralPreferences.isUsePhonePressureSensor()) && !isDemoMode();
    }

    /**
     * Same test as isHwAboveTwo.
     */
    public static boolean isHwSupported() {
        return isHwAboveTwo();
    }

    /**
     * Defaults to true.
     */
    public static boolean isFixHeating() {
        return PreferenceStore.getBoolean(KEY_FIX_HEATING, true);
    }

    public static void setFixHeating(final boolean fixHeating) {
        PreferenceStore.putBoolean(KEY_FIX_HEATING, fixHeating);
    }

    /*Keys*/
    private static final String KEY_DEVICE_MAC = "com.lorlavia.app.pref.GENERAL_PREF_DEVICE_MAC";
    /**
     * These strings are the names under which values persist. Renaming one leaves values saved
     * earlier under the old name, so the matching getter falls back to its default.
     */
    private static final String KEY_CONNECTED_DEVICES = "com.lorlavia.app.pref.GENERAL_PREF_CONNECTED_DEVICES";
    private static final String KEY_FIREBASE_TOKEN = "com.lorlavia.app.pref.GENERAL_PREF_FIREBASE_TOKEN";
    private static final String KEY_HUM_NOTIFICATION = "com.lorlavia.app.pref.GENERAL_PREF_HUM_NOTIFICATION";
    private static final String KEY_HUM_NOTIFICATION_VALUE = "com.lorlavia.app.pref.GENERAL_PREF_HUM_NOTIFICATION_VALUE";
    private static final String KEY_VOC_NOTIFICATION = "com.lorlavia.app.pref.GENERAL_PREF_VOC_NOTIFICATION";
    private static final String KEY_VOC_NOTIFICATION_VALUE = "com.lorlavia.app.pref.GENERAL_PREF_VOC_NOTIFICATION_VALUE";
    private static final String KEY_BATTERY_NOTIFIED = "com.lorlavia.app.pref.GENERAL_PREF_BATTERY_NOTIFIED";
    private static final String KEY_BATTERY_COUNT = "com.lorlavia.app.pref.GENERAL_PREF_BATTERY_COUNT";
    private static final String KEY_PRESSURE_TS = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_TS";
    private static final String KEY_PRESSURE_SAVED_TS = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_SAVED_TS";
    private static final String KEY_PRESSURE_POINT = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_POINT";
    private static final String KEY_PRESSURE_LAST_NOTICE = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_LAST_NOTICE";
    private static final String KEY_PRESSURE_FAST_NOTICE = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_FAST_NOTICE";
    private static final String KEY_PRESSURE = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE";
    private static final String KEY_PRESSURE_CALIBRATION = "com.lorlavia.app.pref.GENERAL_PREF_PRESSURE_CALIBRATION_V2";
    private static final String KEY_PM_TIMER_ON = "com.lorlavia.app.pref.GENERAL_PREF_PM_TIMER_ON";
    private static final String KEY_PM_TIMER_OFF = "com.lorlavia.app.pref.GENERAL_PREF_PM_TIMER_OFF";
    private static final String KEY_PM_MODE = "com.lorlavia.app.pref.GENERAL_PREF_PM_MODE";
    private static final String KEY_MODE = "com.lorlavia.app.pref.GENERAL_PREF_MODE";
    private static final String KEY_PM_MODE_ALWAYS_ON_CHARGING = "com.lorlavia.app.pref.GENERAL_PREF_PM_MODE_ALWAYS_ON_CHARGING";
    private static final String KEY_PM_MODE_CUSTOM = "com.lorlavia.app.pref.GENERAL_PREF_PM_MODE_CUSTOM";
    /**
     * Ends in an underscore because getConnectTime and setConnectTime append the MAC to it.
     */
    private static final String KEY_CONNECT_TIME = "com.lorlavia.app.pref.GENERAL_CONNECT_TIME_";
    private static final String KEY_SCORE_RESET_DATE = "com.lorlavia.app.pref.GENERAL_PREF_SCORE_RESET_DATE";
    private static final String KEY_IS_AUTO_SEA_LEVEL = "com.lorlavia.app.pref.GENERAL_PREF_IS_AUTO_SEA_LEVEL";
    private static final String KEY_AQI_MODE = "com.lorlavia.app.pref.GENERAL_AQI_MODE";
    /**
     * Also ends in an underscore, since the AQI upgrade flag has the MAC appended.
     */
    private static final String KEY_AQI_UPGRADED = "com.lorlavia.app.pref.GENERAL_AQI_UPGRADED_";
    private static final String KEY_EMAIL = "com.lorlavia.app.pref.GENERAL_PREF_EMAIL";
    private static final String KEY_CAN_RECALIBRATE = "com.lorlavia.app.pref.GENERAL_PREF_CAN_RECALIBRATE";
    private static final String KEY_IS_RATED = "com.lorlavia.app.pref.GENERAL_PREF_IS_RATED";
    private static final String KEY_RATE_COUNTER = "com.lorlavia.app.pref.GENERAL_PREF_RATE_COUNTER";
    private static final String KEY_UNITS = "com.lorlavia.app.pref.GENERAL_PREF_UNITS";
    private static final String KEY_FEEL_STATUS = "com.lorlavia.app.pref.GENERAL_FEEL_STATUS";
    private static final String KEY_SYNC_TIME = "com.lorlavia.app.pref.GENERAL_PREF_SYNC_TIME";
    private static final String KEY_FIRST_RUN_TIME = "com.lorlavia.app.pref.GENERAL_PREF_FIRST_RUN_TIME";
    private static final String KEY_AVG_TIME = "com.lorlavia.app.pref.GENERAL_PREF_AVG_TIME";
    private static final String KEY_TEMPERATURE = "com.lorlavia.app.pref.GENERAL_PREF_TEMPERATURA";
    private static final String KEY_CURRENT_PRESSURE = "com.lorlavia.app.pref.GENERAL_PREF_CURRENT_PRESSURE";
    private static final String KEY_TEMP_CALIBRATION = "com.lorlavia.app.pref.GENERAL_PREF_TEMP_CALIBRATION_V2";
    private static final String KEY_HUM_CALIBRATION = "com.lorlavia.app.pref.GENERAL_PREF_HUM_CALIBRATION";
    private static final String KEY_TEMP_BOTTOM = "com.lorlavia.app.pref.GENERAL_T_BOTTOM";
    private static final String KEY_TEMP_TOP = "com.lorlavia.app.pref.GENERAL_T_TOP";
    private static final String KEY_SEA_LEVEL_PRESSURE = "com.lorlavia.app.pref.GENERAL_PREF_SEA_LEVEL_PRESSURE";
    private static final String KEY_LANGUAGE = "com.lorlavia.app.pref.GENERAL_PREF_LANGUAGE";
    private static final String KEY_CURRENT_HW_VER = "com.lorlavia.app.pref.GENERAL_PREF_CURRENT_HW_VER";
    private static final String KEY_CURRENT_FW_VER = "com.lorlavia.app.pref.GENERAL_PREF_CURRENT_FW_VER";
    private static final String KEY_USER_CHAT_OPENED = "com.lorlavia.app.pref.GENERAL_PREF_IS_CHAT_OPENED";
    private static final String KEY_LATEST_UPLOAD_STAT_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LATEST_UPLOAD_STAT_TIME";
    private static final String KEY_HAS_PHONE_PRESSURE_SENSOR = "com.lorlavia.app.pref.GENERAL_PREF_IS_HAS_PHONE_PRESSURE_SENSOR";
    private static final String KEY_USE_PHONE_PRESSURE_SENSOR = "com.lorlavia.app.pref.GENERAL_PREF_USE_PHONE_PRESSURE_SENSOR";
    private static final String KEY_SEND_STAT = "com.lorlavia.app.pref.GENERAL_PREF_SEND_STAT";
    private static final String KEY_SEND_ALL_DATA = "com.lorlavia.app.pref.GENERAL_PREF_SEND_ALL_DATA";
    private static final String KEY_LAST_WARNING_HUM = "com.lorlavia.app.pref.GENERAL_PREF_LAST_WARNING_HUM";
    private static final String KEY_LAST_WARNING_AQS = "com.lorlavia.app.pref.GENERAL_PREF_LAST_WARNING_AQS";
    private static final String KEY_LAST_WARNING_HUM_TS = "com.lorlavia.app.pref.GENERAL_PREF_LAST_WARNING_HUM_TS";
    private static final String KEY_LAST_WARNING_AQS_TS = "com.lorlavia.app.pref.GENERAL_PREF_LAST_WARNING_AQS_TS";
    private static final String KEY_LAST_PM1 = "com.lorlavia.app.pref.GENERAL_PREF_LAST_PM1";
    private static final String KEY_LAST_PM10 = "com.lorlavia.app.pref.GENERAL_PREF_LAST_PM10";
    private static final String KEY_LAST_PM25 = "com.lorlavia.app.pref.GENERAL_PREF_LAST_PM25";
    private static final String KEY_LAST_PM_TS = "com.lorlavia.app.pref.GENERAL_PREF_LAST_PM_TS";
    private static final String KEY_LAST_CONST = "com.lorlavia.app.pref.GENERAL_PREF_LAST_CONST";
    private static final String KEY_LAST_RAW = "com.lorlavia.app.pref.GENERAL_PREF_LAST_RAW";
    private static final String KEY_LAST_VOC = "com.lorlavia.app.pref.GENERAL_PREF_LAST_VOC";
    private static final String KEY_LAST_GPS_ALTITUDE = "com.lorlavia.app.pref.GENERAL_PREF_LAST_GPS_ALTITUDE";
    private static final String KEY_LAST_ADC = "com.lorlavia.app.pref.GENERAL_PREF_LAST_ADC";
    private static final String KEY_KEEP_CONNECTION = "com.lorlavia.app.pref.GENERAL_PREF_KEEP_CONNECTION";
    private static final String KEY_CALIBRATION_REMINDER = "com.lorlavia.app.pref.GENERAL_PREF_CALIBRATION_REMINDER";
    private static final String KEY_SHOW_MEAN_SEA_LEVEL = "com.lorlavia.app.pref.GENERAL_PREF_SHOW_MEAN_SEA_LEVEL";
    private static final String KEY_USE_GPS_ALTITUDE = "com.lorlavia.app.pref.GENERAL_PREF_USE_GPS_ALTITUDE";
    private static final String KEY_ELEVATION = "com.lorlavia.app.pref.GENERAL_PREF_ELEVATION";
    private static final String KEY_DEV_MENU = "com.lorlavia.app.pref.GENERAL_PREF_DEV_MENU";
    private static final String KEY_AQS_NOTIFICATION = "com.lorlavia.app.pref.GENERAL_PREF_AQS_NOTIFICATION";
    private static final String KEY_AQS_CRITICAL_NOTIFICATION = "com.lorlavia.app.pref.GENERAL_PREF_AQS_CRITICAL_NOTIFICATION";
    private static final String KEY_AQS_NOTIFICATION_VALUE = "com.lorlavia.app.pref.GENERAL_PREF_AQS_NOTIFICATION_VALUE";
    /**
     * Has no trailing separator: getSkipTime and setSkipTime append the notification number
     * directly, then "_" and the MAC for keys other than 7 and 8.
     */
    private static final String KEY_SKIP_TIME = "com.lorlavia.app.pref.GENERAL_PREF_SKIP_TIME";
    private static final String KEY_CONTRIBUTE_GLOBAL_MAP = "com.lorlavia.app.pref.GENERAL_PREF_CONTRIBUTE_GLOBAL_MAP";
    private static final String KEY_FIX_HEATING = "com.lorlavia.app.pref.GENERAL_PREF_FIX_HEATING";
    private static final String KEY_LAST_MAP_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LAST_MAP_CHECK_TIME";
    private static final String KEY_LAST_FORECAST_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LAST_FORECAST_CHECK_TIME";
    private static final String KEY_LAST_NEAREST_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LAST_NEAREST_CHECK_TIME";
    private static final String KEY_LAST_NEWS_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LAST_NEWS_CHECK_TIME";
    private static final String KEY_LAST_WEATHER_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_LAST_WEATHER_CHECK_TIME";
    private static final String KEY_FIRMWARE_CHECK_TIME = "com.lorlavia.app.pref.GENERAL_PREF_FIRMWARE_CHECK_TIME";
    /*Keys*/

}
