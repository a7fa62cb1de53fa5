/*
 * Describes one notification by a category code, with an optional subtype, float, int or string
 * parameters, or attached news data, depending on the constructor used. Fields that a constructor
 * does not set keep their Java defaults of 0 or null. PRIORITIES orders the category codes, and
 * the constants in the 100 range are message codes kept apart from the categories. Only the
 * category survives parceling.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorlavia.app.data.news.NewsData;

import java.io.Serializable;

public class ConstNotificationHolder implements Parcelable, Serializable {

    public static final int START_QUANTITY = 1;
    public static final int VOC_MIN_QUANTITY = 2;
    public static final int HUMIDITY_MIN_QUANTITY = 30;
    public static final int PM_UNHEALTHY_MIN_QUANTITY = 2;
    public static final int PM_UNHEALTHY_SENSETIVE_MIN_QUANTITY = 2;
    public static final long LAUNCH_TIME_NONE = 0;

    public static final int TYPE_CONST_NOTIFY_AQS = 0;
    public static final int TYPE_CONST_NOTIFY_HUMIDITY = 1;
    public static final int TYPE_CONST_NOTIFY_VOC = 2;
    public static final int TYPE_CONST_NOTIFY_PM = 3;
    public static final int TYPE_CONST_NOTIFY_WEATHER = 4;
    public static final int TYPE_CONST_NOTIFY_UPDATE = 5;

    public static final int TYPE_CONST_NOTIFY_NEWS = 7;
    public static final int TYPE_CONST_NOTIFY_AUTH = 8;
    public static final int TYPE_CONST_NOTIFY_UPGRADE = 9;
    public static final int TYPE_CONST_NOTIFY_REFERRAL = 10;
    public static final int TYPE_CONST_BLUETOOTH = 11;
    public static final int TYPE_CONST_LOCATION_PERMISSION = 12;
    public static final int TYPE_CONST_LOCATION_PERMISSION_BG = 13;
    public static final int TYPE_CONST_NO_GPS = 14;


    /**
     * Lists each of the fourteen TYPE_CONST codes exactly once: GPS, location permission and
     * Bluetooth states first, then PM, VOC, humidity, weather and update alerts, then news, auth,
     * upgrade and referral, with AQS last. A code added later has no position here unless it is
     * listed too.
     */
    public static final int[] PRIORITIES = new int[]{
            TYPE_CONST_NO_GPS,

            TYPE_CONST_LOCATION_PERMISSION,
            TYPE_CONST_LOCATION_PERMISSION_BG,
            TYPE_CONST_BLUETOOTH,

            TYPE_CONST_NOTIFY_PM,
            TYPE_CONST_NOTIFY_VOC,
            TYPE_CONST_NOTIFY_HUMIDITY,
            TYPE_CONST_NOTIFY_WEATHER,
            TYPE_CONST_NOTIFY_UPDATE,


            TYPE_CONST_NOTIFY_NEWS,
            TYPE_CONST_NOTIFY_AUTH,
            TYPE_CONST_NOTIFY_UPGRADE,
            TYPE_CONST_NOTIFY_REFERRAL,


            TYPE_CONST_NOTIFY_AQS,
    };

    /**
     * Message codes start at 100, so they can never equal a category code, since those lie between
     * 0 and 14.
     */
    public static final int TYPE_NOTIFY_MSG_HUMIDITY_LOW = 101;
    public static final int TYPE_NOTIFY_MSG_HUMIDITY_HIGH = 102;
    public static final int TYPE_NOTIFY_MSG_VOC_HIGH = 103;
    public static final int TYPE_NOTIFY_MSG_PM_UNHEALTHY = 104;
    public static final int TYPE_NOTIFY_MSG_PM_UNHEALTHY_SENSITIVE = 105;
    public static final int TYPE_NOTIFY_MSG_WEATHER_STORMY = 106;
    public static final int TYPE_NOTIFY_MSG_WEATHER_RAIN = 107;
    public static final int TYPE_NOTIFY_MSG_WEATHER_CHANGE = 108;
    public static final int TYPE_NOTIFY_MSG_WEATHER_FAIR = 109;
    public static final int TYPE_NOTIFY_MSG_WEATHER_DRY = 110;

    public static final int TYPE_NOTIFY_MSG_EMPTY = 100;

    public static final int TYPE_NOTIFY_MSG_UPDATE = 111;
    public static final int TYPE_NOTIFY_MSG_LORLAVIA = 112;
    public static final int TYPE_NOTIFY_MSG_NEWS = 113;


    /**
     * These fields are public and mutable, so callers can fill in parameters after construction;
     * no constructor here sets mParamInt or mParamStr.
     */
    public int mType;
    public int mSubType;
    public float mParamFloat;
    public int mParamInt;
    public String mParamStr;

    public NewsData mNewsData;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only mType. An unparceled copy therefore has mSubType 0, both params 0 or null,
        // and mNewsData null, whatever the original held.
        dest.writeInt(mType);
    }

    public static final Creator<ConstNotificationHolder> CREATOR = new Creator<ConstNotificationHolder>() {
        @Override
        public ConstNotificationHolder createFromParcel(Parcel in) {
            return new ConstNotificationHolder(in);
        }

        @Override
        public ConstNotificationHolder[] newArray(int size) {
            return new ConstNotificationHolder[size];
        }
    };

    /**
     * Fixes the category to TYPE_CONST_NOTIFY_NEWS and keeps a reference to the given news object.
     */
    public ConstNotificationHolder(NewsData newsData) {
        this.mType = TYPE_CONST_NOTIFY_NEWS;
        mNewsData = newsData;
    }

    public ConstNotificationHolder(int type, int subType) {
        this.mType = type;
        this.mSubType = subType;
    }

    public ConstNotificationHolder(int type, int subType, float param) {
        this.mType = type;
        this.mSubType = subType;
        this.mParamFloat = param;
    }

    /**
     * Leaves mSubType at 0. For example, (TYPE_CONST_NOTIFY_HUMIDITY, 45f) gives type 1, subtype 0
     * and float 45.
     */
    public ConstNotificationHolder(int type, float param) {
        this.mType = type;
        this.mParamFloat = param;
    }

    public ConstNotificationHolder(int type) {
        this.mType = type;
    }

    private ConstNotificationHolder(Parcel in) {
        mType = in.readInt();
    }

}
