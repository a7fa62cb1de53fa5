/*
 * Holds the single "all" integer that Gson maps from a weather response's "clouds" object. It
 * moves between Android components as a Parcel, carrying that one int.
 */
package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Clouds implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a missing "all" key leaves it at 0.
     */
    @Expose
    @SerializedName("all")
    public int all;

    public Clouds() {

    }

    protected Clouds(Parcel in) {
        all = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(all);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Clouds> CREATOR = new Creator<Clouds>() {
        @Override
        public Clouds createFromParcel(Parcel in) {
            return new Clouds(in);
        }

        @Override
        public Clouds[] newArray(int size) {
            return new Clouds[size];
        }
    };
}
