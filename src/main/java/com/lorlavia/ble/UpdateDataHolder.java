package com.lorlavia.ble;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * One reading of the sensor: VOC, temperature, humidity, pressure, PM1/PM2.5/PM10, status (info)
 * byte, battery, ADC and raw values, plus the identity of the device (name, MAC, firmware and
 * hardware version, RSSI) and where and when it was taken. -1000 marks a value that is missing
 * (no reading, no PM, no location).
 */
public class UpdateDataHolder implements Parcelable, Serializable {

    public static final int NO_VALUE = -1000;

    /** Status byte bits. */
    public static final int INFO_CALIBRATING = 0x01;
    public static final int INFO_CHARGING = 0x02;
    public static final int INFO_CHARGING_TIMEOUT = 0x04;
    public static final int INFO_PM_ON = 0x08;

    /** The status (info) byte the device reports; null until a status has been read. */
    public static class Info implements Serializable {
        private final int value;

        public Info(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private String mName;
    private String mMac;
    private String mFwVer;
    private int mHwVer;
    private long mTime;
    private float mVOC = NO_VALUE;
    private float mTemperature = NO_VALUE;
    private float mHumidity = NO_VALUE;
    private float mPressure = NO_VALUE;
    private float mPm1 = NO_VALUE;
    private float mPm25 = NO_VALUE;
    private float mPm10 = NO_VALUE;
    private double mLat = NO_VALUE;
    private double mLon = NO_VALUE;
    private Info mInfo;
    private int mADC;
    private String mRaw;
    private int mRssi;
    /** volts */
    private float mBatteryVoltage;
    /** percent */
    private int mBattery;
    private int mErrorCode;

    public UpdateDataHolder() {
    }

    public UpdateDataHolder(float voc, float temperature, int humidity, long time) {
        mVOC = voc;
        mTemperature = temperature;
        mHumidity = humidity;
        mTime = time;
    }

    /**
     * The battery voltage is given in millivolts and kept in volts, so getBatteryVoltage() * 1000
     * gives back the argument.
     */
    public UpdateDataHolder(String name, long time, float voc, float temperature, float humidity, float pressure,
                            int infoByte, int adc, String fwVer, String raw, int hwVer, String mac, int rssi,
                            float batteryVoltageMv, int battery, int errorCode) {
        mName = name;
        mTime = time;
        mVOC = voc;
        mTemperature = temperature;
        mHumidity = humidity;
        mPressure = pressure;
        mInfo = new Info(infoByte);
        mADC = adc;
        mFwVer = fwVer;
        mRaw = raw;
        mHwVer = hwVer;
        mMac = mac;
        mRssi = rssi;
        mBatteryVoltage = batteryVoltageMv / 1000f;
        mBattery = battery;
        mErrorCode = errorCode;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    public UpdateDataHolder(Parcel in) {
        mName = in.readString();
        mMac = in.readString();
        mFwVer = in.readString();
        mHwVer = in.readInt();
        mTime = in.readLong();
        mVOC = in.readFloat();
        mTemperature = in.readFloat();
        mHumidity = in.readFloat();
        mPressure = in.readFloat();
        mPm1 = in.readFloat();
        mPm25 = in.readFloat();
        mPm10 = in.readFloat();
        mLat = in.readDouble();
        mLon = in.readDouble();
        mInfo = in.readInt() != 0 ? new Info(in.readInt()) : null;
        mADC = in.readInt();
        mRaw = in.readString();
        mRssi = in.readInt();
        mBatteryVoltage = in.readFloat();
        mBattery = in.readInt();
        mErrorCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mMac);
        dest.writeString(mFwVer);
        dest.writeInt(mHwVer);
        dest.writeLong(mTime);
        dest.writeFloat(mVOC);
        dest.writeFloat(mTemperature);
        dest.writeFloat(mHumidity);
        dest.writeFloat(mPressure);
        dest.writeFloat(mPm1);
        dest.writeFloat(mPm25);
        dest.writeFloat(mPm10);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeInt(mInfo != null ? 1 : 0);
        if (mInfo != null) {
            dest.writeInt(mInfo.getValue());
        }
        dest.writeInt(mADC);
        dest.writeString(mRaw);
        dest.writeInt(mRssi);
        dest.writeFloat(mBatteryVoltage);
        dest.writeInt(mBattery);
        dest.writeInt(mErrorCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateDataHolder> CREATOR = new Creator<UpdateDataHolder>() {
        @Override
        public UpdateDataHolder createFromParcel(Parcel in) {
            return new UpdateDataHolder(in);
        }

        @Override
        public UpdateDataHolder[] newArray(int size) {
            return new UpdateDataHolder[size];
        }
    };

    /** Base upload columns: time, VOC, temperature, humidity, lat, lon. Subclasses append more. */
    public JSONArray getJSONArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(mTime);
        jsonArray.put(mVOC);
        jsonArray.put(mTemperature);
        jsonArray.put(mHumidity);
        jsonArray.put(mLat);
        jsonArray.put(mLon);
        return jsonArray;
    }

    /**
     * VOC has been read. Temperature and humidity may be missing (a nearest-station reading has
     * only VOC 0 and PM); the display checks their sentinels itself.
     */
    public boolean isValid() {
        return mVOC != NO_VALUE;
    }

    /** VOC, temperature, humidity and the status byte have all been read. */
    public boolean isValidAllData() {
        return isValid() && mTemperature != NO_VALUE && mHumidity != NO_VALUE && mInfo != null;
    }

    /** The device identity (firmware version) is known. */
    public boolean isActivated() {
        return mFwVer != null;
    }

    /** The holder came from a full data packet, not from a name-only advertisement. */
    public boolean isFullPacket() {
        return mFwVer != null && mHwVer > 0;
    }

    private boolean hasInfoBit(int bit) {
        return mInfo != null && (mInfo.getValue() & bit) != 0;
    }

    public boolean isCalibrating() {
        return hasInfoBit(INFO_CALIBRATING);
    }

    public boolean isCharging() {
        return hasInfoBit(INFO_CHARGING);
    }

    public boolean isChargingTimeout() {
        return hasInfoBit(INFO_CHARGING_TIMEOUT);
    }

    public boolean isPmIsOn() {
        return hasInfoBit(INFO_PM_ON);
    }

    public boolean isHw3() {
        return mHwVer == 3;
    }

    public boolean isHw4() {
        return mHwVer == 4;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getFwVer() {
        return mFwVer;
    }

    public void setFwVer(String fwVer) {
        mFwVer = fwVer;
    }

    public void setCurrentFwVersion(String fwVer) {
        setFwVer(fwVer);
    }

    public int getHwVer() {
        return mHwVer;
    }

    public void setHwVer(int hwVer) {
        mHwVer = hwVer;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public float getVOC() {
        return mVOC;
    }

    public void setVOC(float voc) {
        mVOC = voc;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public float getHumidity() {
        return mHumidity;
    }

    public void setHumidity(float humidity) {
        mHumidity = humidity;
    }

    public float getPressure() {
        return mPressure;
    }

    public void setPressure(float pressure) {
        mPressure = pressure;
    }

    public float getPm1() {
        return mPm1;
    }

    public float getPm25() {
        return mPm25;
    }

    public float getPm10() {
        return mPm10;
    }

    public void setPm(float pm1, float pm25, float pm10) {
        mPm1 = pm1;
        mPm25 = pm25;
        mPm10 = pm10;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    public Info getInfo() {
        return mInfo;
    }

    public int getInfoByte() {
        return mInfo != null ? mInfo.getValue() : 0;
    }

    public void setInfo(int info) {
        mInfo = new Info(info);
    }

    public void setInfo(Info info) {
        mInfo = info;
    }

    public int getADC() {
        return mADC;
    }

    public void setADC(int adc) {
        mADC = adc;
    }

    public String getRaw() {
        return mRaw;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    /** volts */
    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public int getBattery() {
        return mBattery;
    }

    /** The battery byte is read unsigned and capped at 100 percent. */
    public void setBatteryPercentage(byte battery) {
        mBattery = Math.min(battery & 0xff, 100);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "UpdateDataHolder{mac=" + mMac + ", time=" + mTime + ", voc=" + mVOC + ", t=" + mTemperature
                + ", h=" + mHumidity + ", p=" + mPressure + ", pm=" + mPm1 + "/" + mPm25 + "/" + mPm10
                + ", info=" + mInfo + ", battery=" + mBattery + "}";
    }
}
