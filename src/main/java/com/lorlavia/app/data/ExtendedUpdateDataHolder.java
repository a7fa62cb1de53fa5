/*
 * Extends the BLE reading from UpdateDataHolder with altitude, heating, charging and syncing
 * flags, a place type with probability and distance, a record id, a sync value and PM averages. An
 * instance can be built empty, from raw sensor values, from a NearestData record, or by copying
 * any UpdateDataHolder. getJSONArray appends pressure, altitude, PM and place data to the base
 * array, and parceling appends altitude, id and sync to the base data.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorlavia.ble.UpdateDataHolder;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class ExtendedUpdateDataHolder extends UpdateDataHolder implements Parcelable, Serializable {

    /**
     * Starts at the inherited NO_VALUE marker until setAltimeter runs.
     */
    private float mAltimeter = NO_VALUE;
    private int mIsHeating = 0;
    private int mIsCharging = 0;

    private boolean mIsSyncing;

    /**
     * Stays TYPE_UNKNOWN (-1) until the NearestData constructor or setType supplies one of the
     * codes from TYPE_INDOOR to TYPE_RUNNING.
     */
    private int mType = TYPE_UNKNOWN;
    private float mProbability;
    private float mDistance;
    private int mId = ID_NONE;
    private int mSync;

    //air quality history
    private float mPm25avg24h;
    private float mPm25avg3h;
    private float mPm10avg24h;
    private float mPm10avg3h;
    private boolean mIsPmOn;

    public static final int TYPE_INDOOR = 0;
    public static final int TYPE_OUTDOOR = 1;
    public static final int TYPE_VEHICLE = 2;
    public static final int TYPE_BICYCLE = 3;
    public static final int TYPE_RUNNING = 4;
    public static final int TYPE_UNKNOWN = -1;

    private static final int ID_NONE = -1;

    public ExtendedUpdateDataHolder() {
        super();
    }

    public ExtendedUpdateDataHolder(float voc, float temperature, int humidity, long timestamp, float pressure) {
        super(voc, temperature, humidity, timestamp);
        setPressure(pressure);
    }

    public ExtendedUpdateDataHolder(float voc, float temperature, int humidity, long timestamp, float pressure,
                                    int pm1, int pm25, int pm10) {
        super(voc, temperature, humidity, timestamp);
        setPressure(pressure);
        setPm(pm1, pm25, pm10);
    }

    /**
     * Sets hardware version 4 and VOC 0, then copies the PM values, distance, place type and
     * probability. The record's mTs is not copied, and the other base fields keep the defaults of
     * the no-argument superclass constructor.
     */
    public ExtendedUpdateDataHolder(NearestData nearestAirData) {
        setHwVer(4);
        setVOC(0);
        setPm(nearestAirData.mPm1, nearestAirData.mPm25, nearestAirData.mPm10);
        mDistance = nearestAirData.mDistanceKm;
        mType = nearestAirData.mPlaceType;
        mProbability = nearestAirData.mPlaceTypeProbability;
    }

    /**
     * Copies base fields only, so the extended values of an ExtendedUpdateDataHolder argument are
     * dropped. Battery voltage is multiplied by 1000 on the way in; for example, a getter value of
     * 3.7 is passed as 3700. PM values and coordinates are set after the super call.
     */
    public ExtendedUpdateDataHolder(UpdateDataHolder holder) {
        super(holder.getName(), holder.getTime(), holder.getVOC(), holder.getTemperature(), holder.getHumidity(),
                holder.getPressure(), holder.getInfoByte(), holder.getADC(), holder.getFwVer(), holder.getRaw(),
                holder.getHwVer(), holder.getMac(), holder.getRssi(), holder.getBatteryVoltage() * 1000,
                holder.getBattery(), holder.getErrorCode());
        setPm(holder.getPm1(), holder.getPm25(), holder.getPm10());
        setLat(holder.getLat());
        setLon(holder.getLon());
    }

    public float getPm25avg24h() {
        return mPm25avg24h;
    }

    public float getPm25avg3h() {
        return mPm25avg3h;
    }

    public float getPm10avg24h() {
        return mPm10avg24h;
    }

    public float getPm10avg3h() {
        return mPm10avg3h;
    }

    /**
     * Maps both infinities to 0, so POSITIVE_INFINITY reads as 0. NaN and NO_VALUE are returned
     * unchanged.
     */
    public float getAltimeter() {
        if (mAltimeter == Float.NEGATIVE_INFINITY || mAltimeter == Float.POSITIVE_INFINITY)
            return 0;
        else
            return mAltimeter;
    }

    public int getIsHeating() {
        return mIsHeating;
    }

    public int getIsCharging() {
        return mIsCharging;
    }

    public void setAltimeter(float altitude) {
        this.mAltimeter = altitude;
    }

    public void setIsHeating(int isHeating) {
        this.mIsHeating = isHeating;
    }

    public void setIsCharging(int isCharging) {
        this.mIsCharging = isCharging;
    }

    public void setIsSyncing(boolean isSyncing) {
        this.mIsSyncing = isSyncing;
    }

    public void setPmOn(boolean on) {
        mIsPmOn = on;
    }

    public boolean isPmOn() {
        return mIsPmOn;
    }

    public boolean getIsSyncing() {
        return mIsSyncing;
    }

    /**
     * Always appends seven values after the base array: pressure and altitude (or two zeros when
     * pressure is NO_VALUE), then PM1, PM2.5 and PM10 (each 0 if PM is off or the value is
     * absent), then type and probability. For example, with no pressure, PM off and type -1, it
     * appends 0,0,0,0,0,-1 and the probability.
     */
    @Override
    public JSONArray getJSONArray() throws JSONException {
        JSONArray jsonArray = super.getJSONArray();
        if (getPressure() != NO_VALUE) {
            jsonArray.put(getPressure());
            jsonArray.put(getAltimeter());
        } else {
            jsonArray.put(0);
            jsonArray.put(0);
        }
        // mIsPmOn defaults to false, so unless setPmOn(true) was called, all three PM slots are 0
        // even when readings exist.
        if (isPmOn() && getPm1() != NO_VALUE) {
            jsonArray.put(getPm1());
        } else {
            jsonArray.put(0);
        }
        if (isPmOn() && getPm25() != NO_VALUE) {
            jsonArray.put(getPm25());
        } else {
            jsonArray.put(0);
        }
        if (isPmOn() && getPm10() != NO_VALUE) {
            jsonArray.put(getPm10());
        } else {
            jsonArray.put(0);
        }
        jsonArray.put(mType);
        jsonArray.put(mProbability);
        return jsonArray;
    }

    public void setDistance(float distance) {
        mDistance = distance;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setProbability(float probability) {
        mProbability = probability;
    }

    public float getDistance() {
        return mDistance;
    }

    public int getType() {
        return mType;
    }

    public float getProbability() {
        return mProbability;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getId() {
        return mId;
    }

    public void setSync(int mSync) {
        this.mSync = mSync;
    }

    public int getSync() {
        return mSync;
    }

    public void setPm10avg24h(float mPm10avg24h) {
        this.mPm10avg24h = mPm10avg24h;
    }

    public void setPm10avg3h(float mPm10avg3h) {
        this.mPm10avg3h = mPm10avg3h;
    }

    public void setPm25avg24h(float mPm25avg24h) {
        this.mPm25avg24h = mPm25avg24h;
    }

    public void setPm25avg3h(float mPm25avg3h) {
        this.mPm25avg3h = mPm25avg3h;
    }

    /**
     * Appends altitude, id and sync after the base data; the Parcel constructor reads them back in
     * this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeFloat(mAltimeter);
        parcel.writeInt(mId);
        parcel.writeInt(mSync);
    }

    public static final Creator CREATOR
            = new Creator() {
        public ExtendedUpdateDataHolder createFromParcel(Parcel in) {
            return new ExtendedUpdateDataHolder(in);
        }

        public ExtendedUpdateDataHolder[] newArray(int size) {
            return new ExtendedUpdateDataHolder[size];
        }
    };

    /**
     * Field initializers run after super(in). As a result, mType comes back as TYPE_UNKNOWN,
     * mIsPmOn as false, and heating, charging, syncing, distance, probability and the averages as
     * 0 or false.
     */
    public ExtendedUpdateDataHolder(Parcel in) {
        super(in);
        mAltimeter = in.readFloat();
        mId = in.readInt();
        mSync = in.readInt();
    }
}
