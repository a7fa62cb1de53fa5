/*
 * Static helpers that turn sensor and weather readings into display values: level indexes,
 * colours, localized labels, 0–100 scores and unit-formatted strings. Most results depend on two
 * stored preferences that are read again on every call. GeneralPreferences.getUnits picks the
 * units: 0 gives Celsius and metric labels, and any other value gives Fahrenheit and imperial
 * ones. getAqiMode gives an index into the parallel tables levelRanges and palettes and into
 * InfoFragment.countryCodes. Strings and colours are fetched through the application context held
 * by TheApp. The mode-based label, description and colour lookups all go through getLevelIndex, so
 * they agree on the band a value falls in.
 */
package com.lorlavia.app.utils;

import android.graphics.Color;
import android.text.TextUtils;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.dashboard.InfoFragment;
import com.lorlavia.ble.AqiCalculator;

import java.util.Locale;

public class AirQualityUtils {

    /**
     * Each set holds five ascending limits, one per level, and the last entry, 10000, closes the
     * top band.
     */
    public final static int[] aqiLimitsDefault = {40, 100, 200, 400, 10000};
    public final static int[] aqiLimitsLow = {80, 120, 180, 240, 10000};
    public final static int[] aqiLimitsHigh = {100, 200, 350, 500, 10000};

    /**
     * Colour resource ids for the five pollution levels, in the same order as the rows of
     * levelStrings.
     */
    public final static int[] levelColorIds = {
            R.color.level_good,
            R.color.level_moderate,
            R.color.level_polluted,
            R.color.level_very_polluted,
            R.color.level_severely_polluted};

    /**
     * Resolved once, when the class is initialised, so TheApp's context must already be available
     * the first time anything in this class is touched.
     */
    private final static int[] levelColors = {
            TheApp.getAppContext().getResources().getColor(R.color.level_good),
            TheApp.getAppContext().getResources().getColor(R.color.level_moderate),
            TheApp.getAppContext().getResources().getColor(R.color.level_polluted),
            TheApp.getAppContext().getResources().getColor(R.color.level_very_polluted),
            TheApp.getAppContext().getResources().getColor(R.color.level_severely_polluted)};

    private final static int[] palette1 = {-8660365, -1063891, -816859, -1299643, -3529553, -10216037};
    private final static int[] palette2 = {-8660366, -3808910, -537549, -882652, -1299643};
    private final static int[] palette3 = {-8404661, -882395, -3521742, -6937431};
    private final static int[] palette4 = {-6231139, -5710476, -8404661, -537549, -281301, -882652, -228493, -3521742, -11397600, -6937431};
    private final static int[] palette5 = {-8660366, -472013, -882395, -1299643, -11524238, -8705760};
    private final static int[] palette6 = {-10248492, -882651, -3521485, -11397856};
    private final static int[] palette7 = {-8593684, -10241580, -10248492, -472013, -281557, -882652,
            -228493, -2463912, -3521486, -6151879, -11397856};
    private final static int[] palette8 = {-8593684, -3808910, -472012, -882652, -11524239, -8705760};
    private final static int[] palette9 = {-11118899, -8660366, -472012, -1299643};
    private final static int[] palette10 = {-8660365, -8528148, -537549, -882395, -1299643, -8705760};
    private final static int[] palette11 = {-8660109, -537549, -1365179, -9221594, -13490908};
    private final static int[] palette12 = {-8404404, -3874447, -471756, -882395, -1365179, -6152136,};

    /**
     * Indexed by AQI mode and parallel to levelRanges. For modes 1 to 10, the palette has exactly
     * as many colours as that mode has ranges, so palettes[mode][getLevelIndex(v)] never runs past
     * the end. A new mode must add an entry to both arrays at the same index.
     */
    public final static int[][] palettes = {
            levelColors,
            palette1,
            palette2,
            palette3,
            palette5,
            palette6,
            palette8,
            palette9,
            palette10,
            palette11,
            palette12
    };

    /**
     * Inclusive bounds for each band, per AQI mode. Only the upper bound, [1], is read, and bands
     * must be in ascending order, because getLevelIndex stops at the first upper bound that is not
     * below the value.
     */
    public final static float[][][] levelRanges = {
            null,
            {{0, 50}, {51, 100}, {101, 150}, {151, 200}, {201, 300}, {301, 500}},
            {{0, 24}, {25, 49}, {50, 74}, {75, 99}, {100, 100}},
            {{1, 3}, {4, 6}, {7, 8}, {9, 10}},
            {{0, 50}, {51, 100}, {101, 150}, {151, 200}, {201, 299}, {300, 300}},
            {{1, 3}, {4, 6}, {7, 9}, {10, 11}},
            {{0, 33}, {34, 66}, {67, 99}, {100, 149}, {150, 200}, {201, 201}},
            {{0, 50}, {51, 100}, {101, 250}, {251, 500}},
            {{0, 50}, {51, 100}, {101, 200}, {201, 300}, {301, 400}, {401, 500}},
            {{1, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}},
            {{0, 50}, {51, 100}, {101, 250}, {251, 350}, {351, 400}, {401, 500}},
    };

    /**
     * One row per level. The columns are name, description, range text and unit. getLevelTitle
     * reads only column 0.
     */
    public final static int[][] levelStrings = {
            {R.string.label_info_pm_level1_name, R.string.label_info_pm_level1_desc, R.string.level_pm1_range_good, R.string.label_um_m3},
            {R.string.label_info_pm_level2_name, R.string.label_info_pm_level2_desc, R.string.level_pm1_range_moderate, R.string.label_um_m3},
            {R.string.label_info_pm_level3_name, R.string.label_info_pm_level3_desc, R.string.level_pm1_range_high, R.string.label_um_m3},
            {R.string.label_info_pm_level4_name, R.string.label_info_pm_level4_desc, R.string.level_pm1_range_very_high, R.string.label_um_m3},
            {R.string.label_info_pm_level5_name, R.string.label_info_pm_level5_desc, R.string.level_pm1_range_hazardous, R.string.label_um_m3}
    };

    /**
     * Converts only when the unit preference is non-zero; otherwise the input is returned
     * unchanged. For example, 68 becomes (68 - 32) / 1.8 = 20.
     */
    public static float fahrenheitToCelsius(float temp) {
        if (GeneralPreferences.getUnits() != 0)
            temp = (temp - 32) / 1.8f;

        return temp;
    }

    /**
     * The result is truncated, not rounded: 21 gives 21 * 1.8 + 32 = 69.8, which becomes 69.
     */
    public static int celsiusToFahrenheit(int temp) {
        if (GeneralPreferences.getUnits() != 0)
            temp = (int) (temp * 1.8f + 32.0f);
        return temp;
    }

    /**
     * A whole number prints with no decimals, so 21.0 gives "21". Anything with a fraction prints
     * one decimal with a dot separator, so 21.46 gives "21.5".
     */
    private static String formatNumber(double value) {
        String res;
        if (Math.abs((int) value - value) > 0) {
            res = String.format(Locale.US, "%.1f", value);
        } else res = String.valueOf((int) value);
        return res;
    }

    /**
     * The argument is an int, so the fractional limits act as integer cut-offs. 0 or less gives
     * voc1, 1 gives voc2, 2 gives voc3, 3 to 5 give voc4, and 6 or more give voc5. getVocLevelName
     * below uses the same cut-offs.
     */
    public static String getVocLabel(int ppb) {
        int labelId = R.string.label_info_voc1;
        if (ppb <= 0.3) {
            labelId = R.string.label_info_voc1;
        } else if (ppb <= 1) {
            labelId = R.string.label_info_voc2;
        } else if (ppb <= 2.5) {
            labelId = R.string.label_info_voc3;
        } else if (ppb <= 5.5) {
            labelId = R.string.label_info_voc4;
        } else {
            labelId = R.string.label_info_voc5;
        }
        return TheApp.getAppContext().getString(labelId);
    }

    public static String getVocLevelName(int ppb) {
        int nameId = R.string.label_voc_level_1;
        if (ppb <= 0.3) {
            nameId = R.string.label_voc_level_1;
        } else if (ppb <= 1) {
            nameId = R.string.label_voc_level_2;
        } else if (ppb <= 2.5) {
            nameId = R.string.label_voc_level_3;
        } else if (ppb <= 5.5) {
            nameId = R.string.label_voc_level_4;
        } else {
            nameId = R.string.label_voc_level_5;
        }
        return TheApp.getAppContext().getString(nameId);
    }

    /**
     * Codes are compared one by one. TextUtils.equals accepts null, so a null or unknown code
     * falls back to the scattered-clouds icon. Some codes share one icon for day and night.
     */
    public static int getWeatherIconRes(String iconCode) {
        int res = R.drawable.ic_day_and_night_scattered_clouds;
        if (TextUtils.equals(iconCode, "01d")) {
            res = R.drawable.ic_day_clear_sky;
        } else if (TextUtils.equals(iconCode, "01n")) {
            res = R.drawable.ic_night_clear_sky;
        } else if (TextUtils.equals(iconCode, "02d")) {
            res = R.drawable.ic_day_few_clouds;
        } else if (TextUtils.equals(iconCode, "02n")) {
            res = R.drawable.ic_night_few_clouds;
        } else if (TextUtils.equals(iconCode, "03d") || TextUtils.equals(iconCode, "03n")) {
            res = R.drawable.ic_day_and_night_scattered_clouds;
        } else if (TextUtils.equals(iconCode, "04d") || TextUtils.equals(iconCode, "04n")) {
            res = R.drawable.ic_day_and_night_broken_clouds;
        } else if (TextUtils.equals(iconCode, "09d") || TextUtils.equals(iconCode, "09n")) {
            res = R.drawable.ic_day_and_night_shower_rain;
        } else if (TextUtils.equals(iconCode, "10d")) {
            res = R.drawable.ic_day_rain;
        } else if (TextUtils.equals(iconCode, "10n")) {
            res = R.drawable.ic_night_rain;
        } else if (TextUtils.equals(iconCode, "11d") || TextUtils.equals(iconCode, "11n")) {
            res = R.drawable.ic_day_thunderstorm;
        } else if (TextUtils.equals(iconCode, "13d") || TextUtils.equals(iconCode, "13n")) {
            res = R.drawable.ic_day_snow;
        } else if (TextUtils.equals(iconCode, "50d") || TextUtils.equals(iconCode, "50n")) {
            res = R.drawable.ic_day_mist;
        }
        return res;
    }


    /**
     * True only for this one fixed literal; null or any other string gives false.
     */
    public static boolean isSpecialCode(String code) {
        return TextUtils.equals(code, "730407");
    }

    /**
     * Scales the HSV value (brightness) by 1.2 and keeps hue and saturation, so V 0.5 becomes 0.6.
     * Color.HSVToColor without an alpha argument returns a fully opaque colour, so the input alpha
     * is dropped. darken does the same with a factor of 0.8.
     */
    public static int lighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float k = 1.2f;
        hsv[2] *= k;
        return Color.HSVToColor(hsv);
    }

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float k = 0.8f;
        hsv[2] *= k;
        return Color.HSVToColor(hsv);
    }

    public static String formatTemperature(double value, boolean showUm) {
        return formatTemperatureFull(value, showUm, true);
    }

    /**
     * With the Celsius setting, the value is printed as given. Otherwise it is converted first,
     * but only when fromCelsius is true. For example, 21.5 gives 21.5 * 1.8 + 32 = 70.7, which
     * prints as "70.7" followed by the °F label when showUm is set.
     */
    public static String formatTemperatureFull(double value, boolean showUm, boolean fromCelsius) {
        StringBuilder builder = new StringBuilder();
        if (GeneralPreferences.getUnits() == 0) {
            builder.append(formatNumber(value));
            if (showUm)
                builder.append(TheApp.getAppContext().getString(R.string.label_unit_c));
        } else {
            if (fromCelsius)
                value = value * 1.8f + 32;
            builder.append(formatNumber(value));
            if (showUm)
                builder.append(TheApp.getAppContext().getString(R.string.label_unit_f));
        }
        return builder.toString();
    }

    /**
     * Higher scores give lower level numbers: above 80 gives label_aqs_level_1, and 20 or less
     * gives level_5. The small flag changes the label only for the two lowest bands.
     */
    public static String getAqiLevelName(int aqs, boolean small) {
        int nameId = R.string.label_aqs_level_5;
        if (aqs <= 20) {
            nameId = small ? R.string.label_level_5m : R.string.label_aqs_level_5;
        } else if (aqs <= 40) {
            nameId = small ? R.string.label_level_4m : R.string.label_aqs_level_4;
        } else if (aqs <= 60) {
            nameId = R.string.label_aqs_level_3;
        } else if (aqs <= 80) {
            nameId = R.string.label_aqs_level_2;
        } else {
            nameId = R.string.label_aqs_level_1;
        }
        return TheApp.getAppContext().getString(nameId);
    }

    public static String getAqiCategoryName(int aqs) {
        int nameId = R.string.label_info_air_quality5;
        if (aqs <= 20) {
            nameId = R.string.label_info_air_quality5;
        } else if (aqs <= 40) {
            nameId = R.string.label_info_air_quality4;
        } else if (aqs <= 60) {
            nameId = R.string.label_info_air_quality3;
        } else if (aqs <= 80) {
            nameId = R.string.label_info_air_quality2;
        } else {
            nameId = R.string.label_info_air_quality1;
        }
        return TheApp.getAppContext().getString(nameId);
    }

    /**
     * Walks the current mode's bands and stops at the first upper bound that is at least the
     * value. Fractional values between bounds go up a band: in mode 1, 50.5 is above 50, so it
     * gets index 1. Mode 0 has a null range table.
     */
    public static int getLevelIndex(float value) {
        int countryMode = GeneralPreferences.getAqiMode();
        int i = 0;
        for (float[] arr : levelRanges[countryMode]) {
            if (value <= arr[1])
                break;
            i++;
        }
        // A value above every bound leaves i equal to the band count. Clamping puts it in the top
        // band, so 600 in mode 1 gives index 5.
        if (i > levelRanges[countryMode].length - 1) {
            i = levelRanges[countryMode].length - 1;
        }
        return i;
    }

    public static String getAqiLabel() {
        int countryMode = GeneralPreferences.getAqiMode();
        String code = InfoFragment.countryCodes[countryMode];
        String name = "";
        // The resource is looked up by name at runtime. getIdentifier returns 0 when no resource
        // called label_aqi_<code> exists, and then an empty string is returned.
        int nameId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_" + code, "string", TheApp.getAppContext().getPackageName());
        if (nameId > 0) {
            name = TheApp.getAppContext().getResources().getString(nameId);
        }
        return name;
    }

    public static String getAqiLevelDescription(int aqi) {
        int countryMode = GeneralPreferences.getAqiMode();
        String code = InfoFragment.countryCodes[countryMode];
        String desc = "";
        // Reads a per-mode string array, one description per band, named label_aqi_level_<code>.
        // The band comes from getLevelIndex.
        int nameId = TheApp.getAppContext().getResources().getIdentifier("label_aqi_level_" + code, "array", TheApp.getAppContext().getPackageName());
        if (nameId > 0) {
            int i = getLevelIndex(aqi);
            String[] arr = TheApp.getAppContext().getResources().getStringArray(nameId);
            // Guards against an array shorter than the mode's band count; such values get an empty
            // description.
            if (i < arr.length)
                desc = arr[i];
        }
        return desc;
    }

    /**
     * The colour is picked from the palette of the current mode with the same band index that the
     * labels use.
     */
    public static int getAqiColor(int value) {
        int countryMode = GeneralPreferences.getAqiMode();
        int i = getLevelIndex(value);
        return palettes[countryMode][i];
    }

    /**
     * Uses the same 20/40/60/80 cut-offs as getAqiLevelName, but gives fixed colour resources
     * instead of the per-mode palette.
     */
    public static int getAqiColorById(int value) {
        int colorId = R.color.pinkish_red;
        if (value <= 20) {
            colorId = R.color.pinkish_red;

        } else if (value <= 40) {
            colorId = R.color.tomato;
        } else if (value <= 60) {
            colorId = R.color.squash;
        } else if (value <= 80) {
            colorId = R.color.seafoam_blue;
        } else {
            colorId = R.color.tealish;
        }
        return TheApp.getAppContext().getResources().getColor(colorId);
    }

    /**
     * Maps the four exact names to 1 to 4; any other name, including null, gives 0.
     */
    public static int getDeviceModelId(String name) {
        int deviceModelId = 0;
        if (TextUtils.equals(name, "DfuMode")) {
            deviceModelId = 1;
        } else if (TextUtils.equals(name, "DfuAtmo")) {
            deviceModelId = 2;
        } else if (TextUtils.equals(name, "DfuAtmoPlus")) {
            deviceModelId = 3;
        } else if (TextUtils.equals(name, "DfuAtmoPro")) {
            deviceModelId = 4;
        }
        return deviceModelId;
    }

    /**
     * The altitude comes from the first non-zero source in this order: last GPS altitude (if
     * enabled), then the stored elevation. A stored 0 counts as unknown, so an explicit sea-level
     * setting behaves like no setting at all.
     */
    public static float getCorrectedValue(float pressure) {
        float altitude = GeneralPreferences.isUseGpsAltitude() ? GeneralPreferences.getLastGpsAltitude() : 0;
        if (altitude == 0)
            altitude = GeneralPreferences.getElevation();
        // Without a known altitude, estimate it from the pressure itself
        return PressureUtils.getPressureAtAltitude(pressure, altitude == 0 ? PressureUtils.getAltitudeMeters(pressure) : altitude);
    }

    public static String getTemperatureUnit() {
        return TheApp.getAppContext().getString(GeneralPreferences.getUnits() == 0 ? R.string.label_unit_c : R.string.label_unit_f);
    }

    public static String getDistanceUnit() {
        return TheApp.getAppContext().getString(GeneralPreferences.getUnits() == 0 ? R.string.label_unit_m : R.string.label_unit_ft);
    }

    public static String getSpeedUnit() {
        return TheApp.getAppContext().getString(GeneralPreferences.getUnits() == 0 ? R.string.label_unit_meter_in_second : R.string.label_unit_miles_in_hour);
    }

    public static String formatIntValue(float value) {
        return String.valueOf((int) value);
    }

    /**
     * Below 100, one decimal is shown; from 100 up, the value is truncated to an integer. So 99.94
     * gives "99.9" and 150.7 gives "150". Negative values take the one-decimal branch.
     */
    public static String formatFloat(float value) {
        return value < 100 ? String.format(Locale.US, "%.1f", value) : String.format(Locale.US, "%d", (int) value);
    }

    /**
     * Type 1 and type 2 pick their own threshold sets, and every other type uses the default set.
     * At least four thresholds are needed.
     */
    public static String getLevelTitle(int value, int type) {
        int[] levels = AqiCalculator.thresholdsDefault;
        if (type == 1)
            levels = AqiCalculator.thresholdsType1;
        else if (type == 2)
            levels = AqiCalculator.thresholdsType2;
        // The value is compared with the first four thresholds in turn. It gets the first level
        // whose threshold it does not exceed, or level 5 when it is above all four.
        int titleId = value <= levels[0] ? levelStrings[0][0] : (value <= levels[1] ? levelStrings[1][0] : (value <= levels[2] ? levelStrings[2][0] : (value <= levels[3] ? levelStrings[3][0] : levelStrings[4][0])));
        return TheApp.getAppContext().getString(titleId);
    }

    /**
     * The type numbers here are shifted against AqiCalculator's names: score type 1 uses
     * thresholdsDefault, type 2 uses thresholdsType1, and type 3 uses thresholdsType2.
     */
    public static int getScoreType3(float value) {
        return getScoreForThresholds(value, AqiCalculator.thresholdsType2);
    }

    public static int getScoreType1(float value) {
        return getScoreForThresholds(value, AqiCalculator.thresholdsDefault);
    }

    public static int getScoreType2(float value) {
        return getScoreForThresholds(value, AqiCalculator.thresholdsType1);
    }

    /**
     * Each threshold band spans 20 points, from 100 at value 0 down to 0 at the fifth threshold,
     * with linear interpolation inside the band. With thresholds {12, 35, …} and a value of 20: i
     * = 1 and h = 23, so the result is 100 − 20 − (8/23)·20 = 73.04, which becomes 73.
     */
    public static int getScoreForThresholds(float value, int[] levels) {
        int i = 0;
        for (int max : levels) {
            if (value <= max)
                break;
            i++;
        }
        // Values above every threshold are scored in the last band, which can give a negative
        // result. The return line clamps that to 0.
        if (i > levels.length - 1)
            i = levels.length - 1;
        int h = i > 0 ? levels[i] - levels[i - 1] : levels[i];
        int result = (int) (100 - i * 20 - (i > 0 ? (value - levels[i - 1]) : value) / h * 20f);
        return result >= 0 ? result : 0;
    }

    /**
     * The number of decimals shrinks as the value grows. 0.005 gives "0.005", 5.678 gives "5.68",
     * 42.34 gives "42.3", and 150.9 is truncated to "150". Zero and negative values skip the
     * three-decimal branch and print with two decimals.
     */
    public static String formatPpm(float value, boolean ppm) {
        String format;
        if (value < 0.01 && value > 0)
            format = ppm ? "%.3f ppm" : "%.3f";
        else if (value < 10)
            format = ppm ? "%.2f ppm" : "%.2f";
        else if (value < 100)
            format = ppm ? "%.1f ppm" : "%.1f";
        else return String.format(Locale.US, ppm ? "%d ppm" : "%d", (int) value);
        return String.format(Locale.US, format, value);
    }

    /**
     * Exactly 0/360, 90, 180 and 270 give the four main directions. Other angles fall into the
     * diagonal of their quadrant: 45 gives NE and 100 gives SE. Negative angles count as NE, and
     * angles above 360 keep the default N. The result is a string resource id, not text.
     */
    public static int getWindDirectionLabel(int degrees) {
        int nameId = R.string.label_wind_n;
        if (degrees == 0 || degrees == 360) {
            nameId = R.string.label_wind_n;
        } else if (degrees == 90) {
            nameId = R.string.label_wind_e;
        } else if (degrees == 180) {
            nameId = R.string.label_wind_s;
        } else if (degrees == 270) {
            nameId = R.string.label_wind_w;
        } else if (degrees < 90) {
            nameId = R.string.label_wind_ne;
        } else if (degrees < 180) {
            nameId = R.string.label_wind_se;
        } else if (degrees < 270) {
            nameId = R.string.label_wind_sw;
        } else if (degrees < 360) {
            nameId = R.string.label_wind_nw;
        }
        return nameId;
    }

    /**
     * Same angle mapping as getWindDirectionLabel, but returns drawable ids.
     */
    public static int getWindDirectionIcon(int degrees) {
        int iconId = R.drawable.ic_wind_n;
        if (degrees == 0 || degrees == 360) {
            iconId = R.drawable.ic_wind_n;
        } else if (degrees == 90) {
            iconId = R.drawable.ic_wind_e;
        } else if (degrees == 180) {
            iconId = R.drawable.ic_wind_s;
        } else if (degrees == 270) {
            iconId = R.drawable.ic_wind_w;
        } else if (degrees < 90) {
            iconId = R.drawable.ic_wind_ne;
        } else if (degrees < 180) {
            iconId = R.drawable.ic_wind_se;
        } else if (degrees < 270) {
            iconId = R.drawable.ic_wind_sw;
        } else if (degrees < 360) {
            iconId = R.drawable.ic_wind_nw;
        }
        return iconId;
    }

    /**
     * Piecewise linear and continuous at the joins. 0 gives 100, both sides of 0.5 give 70, and
     * both sides of 2 give 44. The last segment reaches 0 at 8.5 and is clamped there.
     */
    public static int getScoreFromRatio(float value) {
        if (value < 0.5) {
            return (int) (100 - value * 60);
        } else if (value < 2) {
            return (int) ((118 - value * 26) / 1.5f);
        } else {
            int result = (int) ((374 - value * 44) / 6.5f);
            return result < 0 ? 0 : result;
        }
    }

    /**
     * 0 gives an empty string. 2, 3 and 4 have their own names. Every other id, including 1 and
     * unknown ids, falls through to "1.0".
     */
    public static String getDeviceVersionName(int versionId) {
        String s = "1.0";
        if (versionId == 0) {
            return "";
        } else if (versionId == 4) {
            s = "PRO";
        } else if (versionId == 3) {
            s = "PLUS";
        } else if (versionId == 2) {
            s = "2.0";
        }
        return s;
    }

    /**
     * Uses the same 20/40/60/80 cut-offs as getAqiLevelName; the lowest band gets the
     * severely-polluted icon.
     */
    public static int getAqiIconRes(int aqi) {
        int resId = R.drawable.notify_aqs_good;
        if (aqi <= 20) {
            resId = R.drawable.notify_aqs_severly_polluted;
        } else if (aqi <= 40) {
            resId = R.drawable.notify_aqs_very_polluted;
        } else if (aqi <= 60) {
            resId = R.drawable.notify_aqs_polluted;
        } else if (aqi <= 80) {
            resId = R.drawable.notify_aqs_moderate;
        } else {
            resId = R.drawable.notify_aqs_good;
        }
        return resId;
    }
}
