/*
 * Extends the BLE sensor update record with an altimeter reading and syncing, heating, charging
 * and PM-on status values. Its JSON form appends pressure, altimeter and particulate values to the
 * superclass array only when they are present. In a parcel, the altimeter is written right after
 * the superclass fields, and the Parcel constructor reads it back in that same position.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorlavia.ble.UpdateDataHolder;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class AltUpdateDataHolder extends UpdateDataHolder implements Parcelable, Serializable{

    /**
     * Starts as the superclass NO_VALUE marker until setAltimeter is called.
     */
    private float mAltimeter = NO_VALUE;
    private boolean mIsSyncing;
    private boolean mIsPmOn;
    /**
     * Heating and charging are held as ints, not booleans, and default to 0.
     */
    private int mIsHeating = 0;
    private int mIsCharging = 0;

    public AltUpdateDataHolder() {
        super();
    }

    public AltUpdateDataHolder(float aLat, float aLon, int aAQS_ug, long aTimestamp, float aPressure){
        super(aLat, aLon, aAQS_ug, aTimestamp);
        setPressure(aPressure);
    }

    public AltUpdateDataHolder(float aLat, float aLon, int aAQS_ug, long aTimestamp, float aPressure, int aPM1, int aPM2_5, int aPM10){
        super(aLat, aLon, aAQS_ug, aTimestamp);
        setPressure(aPressure);
        setPm(aPM1, aPM2_5, aPM10);
    }

    /**
     * The superclass fields are read first, so the altimeter must be the next value in the parcel,
     * as writeToParcel writes it.
     */
    public AltUpdateDataHolder(Parcel in) {
        super(in);
        mAltimeter = in.readFloat();
    }

    /**
     * Copies another holder field by field. For example, a battery voltage of 3.7 is passed on as
     * 3700. PM, latitude and longitude are not constructor arguments, so they are set afterwards.
     * The altimeter and status values keep their defaults.
     */
    public AltUpdateDataHolder(UpdateDataHolder aUpdateDataHolder){
        super(aUpdateDataHolder.getName(),
                aUpdateDataHolder.getTime(),
                aUpdateDataHolder.getVOC(),
                aUpdateDataHolder.getTemperature(),
                aUpdateDataHolder.getHumidity(),
                aUpdateDataHolder.getPressure(),
                aUpdateDataHolder.getInfoByte(),
                aUpdateDataHolder.getADC(),
                aUpdateDataHolder.getFwVer(),
                aUpdateDataHolder.getRaw(),
                aUpdateDataHolder.getHwVer(),
                aUpdateDataHolder.getMac(),
                aUpdateDataHolder.getRssi(),
                aUpdateDataHolder.getBatteryVoltage()*1000, //Battery voltage is stored as mV
                aUpdateDataHolder.getBattery(),
                aUpdateDataHolder.getErrorCode());

        setPm(aUpdateDataHolder.getPm1(), aUpdateDataHolder.getPm25(), aUpdateDataHolder.getPm10());
        setLat(aUpdateDataHolder.getLat());
        setLon(aUpdateDataHolder.getLon());

    }

    public float getAltimeter(){
        // Either infinity is reported as 0. NaN and NO_VALUE are returned unchanged.
        if(mAltimeter == Float.NEGATIVE_INFINITY || mAltimeter == Float.POSITIVE_INFINITY)
            return 0;
        return mAltimeter;
    }

    public boolean getIsSyncing(){
        return mIsSyncing;
    }

    public int getIsHeating(){ return mIsHeating; }

    public int getIsCharging(){ return mIsCharging; }

    public boolean isPmOn(){ return mIsPmOn; }

    public void setIsSyncing(boolean aIsSyncing){
        mIsSyncing = aIsSyncing;
    }

    public void setAltimeter(float aAltimeter){
        mAltimeter = aAltimeter;
    }

    public void setIsHeating(int aIsHeating){
        mIsHeating = aIsHeating;
    }

    public void setIsCharging(int aIsCharging){
        mIsCharging = aIsCharging;
    }

    public void setPmOn(boolean aIsPmOn){
        mIsPmOn = aIsPmOn;
    }

    @Override
    public JSONArray getJSONArray() throws JSONException {
        // Pressure and altimeter are appended as a pair, only when pressure is present, and each
        // PM value is checked on its own. So positions depend on the data: with pressure and PM2.5
        // present but PM1 missing, PM2.5 comes right after the altimeter.
        JSONArray jsonArray = super.getJSONArray();
        if(this.getPressure() != NO_VALUE) {
            jsonArray.put(this.getPressure());
            jsonArray.put(this.getAltimeter());
        }
        if(this.getPm1() != NO_VALUE)
            jsonArray.put(this.getPm1());

        if(this.getPm25() != NO_VALUE)
            jsonArray.put(this.getPm25());

        if(this.getPm10() != NO_VALUE)
            jsonArray.put(this.getPm10());

        return jsonArray;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the superclass fields to match the order the Parcel constructor reads.
        dest.writeFloat(mAltimeter);
    }


    /**
     * Rebuilds parcels as this subclass, so a receiver gets an AltUpdateDataHolder back rather
     * than the base type.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public AltUpdateDataHolder createFromParcel(Parcel in) {
            return new AltUpdateDataHolder(in);
        }

        @Override
        public AltUpdateDataHolder[] newArray(int size) {
            return new AltUpdateDataHolder[size];
        }
    };
}
