/*
 * Holds one air-quality monitoring station: its position, identity, a timestamp and five pollutant
 * readings. It can be built from raw values, from an Android Parcel, or from the
 * semicolon-separated text that getData produces. getAQS turns the readings into one score. The
 * Parcel constructor and writeToParcel must keep the same field order, and getData and the String
 * constructor must agree on the same eight-field layout.
 */
package com.lorlavia.app.data.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorlavia.app.utils.AirQualityUtils;
import com.lorlavia.ble.AqiCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapStation implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public double mLat;
    public double mLon;
    public String mName;
    public String mId;
    public String mCountry;
    public long mTs;
    public float mNO2;
    public float mPm25;
    public float mPm10;
    public float mO3;
    public float mSO2;

    public MapStation(double lat, double lon, String name, String id, String country, int utcOffset, long ts, float no2, float pm25, float pm10, float o3, float so2) {
        mLat = lat;
        mLon = lon;
        mName = name;
        mId = id;
        mCountry = country;
        // The offset is multiplied by 60 and added to ts, so the stored value already includes it;
        // for ts = 1000 and utcOffset = 120 this gives 1000 + 7200 = 8200.
        this.mTs = ts + utcOffset * 60;
        this.mNO2 = no2;
        this.mPm25 = pm25;
        this.mPm10 = pm10;
        this.mO3 = o3;
        this.mSO2 = so2;

    }

    /**
     * Scores each pollutant against its own threshold table and returns the lowest of the five
     * scores, so the worst-scoring pollutant sets the station's result.
     */
    public int getAQS() {
        List<Integer> stepLevels = new ArrayList<>();
        stepLevels.add(AirQualityUtils.getScoreForThresholds(mPm10, AqiCalculator.pm10Limits));
        stepLevels.add(AirQualityUtils.getScoreForThresholds(mPm25, AqiCalculator.pm25Limits));
        stepLevels.add(AirQualityUtils.getScoreForThresholds(mNO2, AirQualityUtils.aqiLimitsDefault));
        stepLevels.add(AirQualityUtils.getScoreForThresholds(mO3, AirQualityUtils.aqiLimitsLow));
        stepLevels.add(AirQualityUtils.getScoreForThresholds(mSO2, AirQualityUtils.aqiLimitsHigh));
        return Collections.min(stepLevels);
    }

    /**
     * Produces the eight fields that the String constructor reads back, in the same order; mLat,
     * mLon and mId are left out because that constructor takes them as separate arguments.
     */
    public String getData() {
        return mName + ";" + mCountry + ";" + mTs + ";" + mNO2 + ";" + mPm25 + ";" + mPm10 + ";" + mO3 + ";" + mSO2;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made on the other as well.
     */
    protected MapStation(Parcel in) {
        mLat = in.readDouble();
        mLon = in.readDouble();
        mName = in.readString();
        mId = in.readString();
        mCountry = in.readString();
        mTs = in.readLong();
        mNO2 = in.readFloat();
        mPm25 = in.readFloat();
        mPm10 = in.readFloat();
        mO3 = in.readFloat();
        mSO2 = in.readFloat();
    }

    public static final Creator<MapStation> CREATOR = new Creator<MapStation>() {
        @Override
        public MapStation createFromParcel(Parcel in) {
            return new MapStation(in);
        }

        @Override
        public MapStation[] newArray(int size) {
            return new MapStation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeString(mName);
        dest.writeString(mId);
        dest.writeString(mCountry);
        dest.writeLong(mTs);
        dest.writeFloat(mNO2);
        dest.writeFloat(mPm25);
        dest.writeFloat(mPm10);
        dest.writeFloat(mO3);
        dest.writeFloat(mSO2);

    }

    /**
     * Rebuilds a station from getData output; mTs is taken as stored, without adding any offset
     * again.
     */
    public MapStation(String id, double lat, double lon, String s) {
        mId = id;
        mLat = lat;
        mLon = lon;
        // A name or country containing ';' shifts every later field, and fewer than eight parts
        // throw ArrayIndexOutOfBoundsException; numeric fields that do not parse throw
        // NumberFormatException.
        String[] split = s.split(";");
        mName = split[0];
        mCountry = split[1];
        mTs = Long.parseLong(split[2]);
        mNO2 = Float.parseFloat(split[3]);
        mPm25 = Float.parseFloat(split[4]);
        mPm10 = Float.parseFloat(split[5]);
        mO3 = Float.parseFloat(split[6]);
        mSO2 = Float.parseFloat(split[7]);
    }
}
