package com.lorlavia.ble;


import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.app.utils.MediaUtils;

import org.apache.commons.lang3.ArrayUtils;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.Arrays;

/**
 * The device air quality score (AQS, 0..100, higher is cleaner air) with its PM limit tables, and
 * the parsers of the sensor's raw bytes. The per-standard AQI of the pollutant averages is in
 * com.lorlavia.app.aqi (reached through utils.AqiUtils, which extends this class).
 *
 * The score of a reading is the lowest of its VOC score and its PM1, PM2.5 and PM10 scores; a
 * missing PM value (-1000 or below 0) does not count.
 */
public class AqiCalculator {

    /** PM limits in ug/m3; each band of a table is worth 20 score points. */
    public static final int[] pm1Limits = {10, 25, 50, 100, 200};
    public static final int[] pm25Limits = {12, 35, 55, 150, 250};
    public static final int[] pm10Limits = {54, 154, 254, 354, 424};

    /** PM values the developer tools write to reach the PM levels (2 unhealthy, 3 severe). */
    public static final int[] pmThresholds = pm25Limits;

    /** Limits by PM type for AirQualityUtils (default: PM1, type 1: PM2.5, type 2: PM10). */
    public static final int[] thresholdsDefault = pm1Limits;
    public static final int[] thresholdsType1 = pm25Limits;
    public static final int[] thresholdsType2 = pm10Limits;

    /** Limits by unit for coloured counts (default: PM1, first: PM2.5, second: PM10). */
    public static final int[] defaultLimits = pm1Limits;
    public static final int[] firstLimits = pm25Limits;
    public static final int[] secondLimits = pm10Limits;

    /** Manufacturer id of the sensor's advertisement data. */
    public static final int MANUFACTURER_ID = 0xFFFF;
    /**
     * Advertisement data: hardware version, VOC (2 bytes), humidity, temperature, pressure
     * (4 bytes), status, battery, firmware version (3 bytes); multi-byte values little-endian.
     */
    private static final int ADVERTISEMENT_LENGTH = 14;

    public static int calculateAqs(UpdateDataHolder holder) {
        return calculateAqs(holder.getVOC(), holder.getPm1(), holder.getPm25(), holder.getPm10());
    }

    public static int calculateVocAqi(UpdateDataHolder holder) {
        return AirQualityUtils.getScoreFromRatio(holder.getVOC());
    }

    public static int calculateAqs(float voc, float pm1, float pm25, float pm10) {
        int aqs = AirQualityUtils.getScoreFromRatio(voc);
        if (pm1 >= 0) {
            aqs = Math.min(aqs, AirQualityUtils.getScoreForThresholds(pm1, pm1Limits));
        }
        if (pm25 >= 0) {
            aqs = Math.min(aqs, AirQualityUtils.getScoreForThresholds(pm25, pm25Limits));
        }
        if (pm10 >= 0) {
            aqs = Math.min(aqs, AirQualityUtils.getScoreForThresholds(pm10, pm10Limits));
        }
        return aqs;
    }

    public static String getModelName(int deviceType) {
        return AirQualityUtils.getDeviceVersionName(deviceType);
    }

    /** Unsigned big-endian integer. */
    public static int bytesToInt(byte[] value) {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /** Unsigned big-endian integer in hundredths; 3 bytes of 0xff give the error mark 167772.16. */
    public static float bytesToFloat(byte[] value) {
        return bytesToInt(value) / 100f;
    }

    public static int parseRawValue(byte[] value) {
        return bytesToInt(value);
    }

    /** V1 VOC: unsigned little-endian thousandths of ppm; 0xffff (65.535) marks no reading. */
    public static float parseVoc(byte[] value) {
        byte[] bigEndian = Arrays.copyOf(value, value.length);
        ArrayUtils.reverse(bigEndian);
        return bytesToInt(bigEndian) / 1000f;
    }

    /** V2/V3 VOC: unsigned big-endian ten-thousandths of ppm; 0xffff (6.5535) marks no reading. */
    public static float parseTwoByteVoc(byte[] value) {
        return bytesToInt(value) / 10000f;
    }

    /** Unsigned big-endian pressure in Pa, returned in hPa. */
    public static float parsePressure(byte[] value) {
        return bytesToInt(value) / 100f;
    }

    /**
     * Builds a reading from the sensor's advertisement. Returns null when the advertisement has no
     * sensor data.
     */
    public static UpdateDataHolder parseScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data == null || data.length < ADVERTISEMENT_LENGTH) {
            return null;
        }
        UpdateDataHolder holder = new UpdateDataHolder();
        holder.setName(record.getDeviceName());
        if (result.getDevice() != null) {
            holder.setMac(result.getDevice().getAddress());
        }
        holder.setRssi(result.getRssi());
        holder.setTime(System.currentTimeMillis() / 1000L);
        holder.setHwVer(data[0] & 0xff);
        holder.setVOC(parseVoc(Arrays.copyOfRange(data, 1, 3)));
        holder.setHumidity(parseHumidity(data[3]));
        holder.setTemperature(data[4]);
        byte[] pressure = Arrays.copyOfRange(data, 5, 9);
        ArrayUtils.reverse(pressure);
        holder.setPressure(parsePressure(pressure));
        holder.setInfo(data[9] & 0xff);
        holder.setBatteryPercentage(data[10]);
        holder.setFwVer(MediaUtils.bytesToHex(Arrays.copyOfRange(data, 11, 14)));
        return holder;
    }

    /** Humidity byte, unsigned percent; 128 marks no reading. */
    public static int parseHumidity(byte value) {
        return value & 0xff;
    }
}
