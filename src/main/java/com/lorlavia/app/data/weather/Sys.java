/*
 * Holds the "sys" part of a forecast entry: the "pod" string and sunrise and sunset as longs, as
 * Gson maps them. It is parcelled through CREATOR, writing the string first and then the two
 * longs.
 */
package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sys implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("pod")
    public String pod;

    /**
     * Primitive longs, so missing sunrise or sunset keys leave 0 instead of null.
     */
    @Expose
    @SerializedName("sunrise")
    public long sunrise;

    @Expose
    @SerializedName("sunset")
    public long sunset;

    public Sys() {

    }

    /**
     * The read order (pod, sunrise, sunset) must match writeToParcel.
     */
    protected Sys(Parcel in) {
        pod = in.readString();
        sunrise = in.readLong();
        sunset = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pod);
        dest.writeLong(sunrise);
        dest.writeLong(sunset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sys> CREATOR = new Creator<Sys>() {
        @Override
        public Sys createFromParcel(Parcel in) {
            return new Sys(in);
        }

        @Override
        public Sys[] newArray(int size) {
            return new Sys[size];
        }
    };
}
