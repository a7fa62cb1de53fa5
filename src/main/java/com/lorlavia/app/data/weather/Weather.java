package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One weather condition of an entry: id, group name, description and icon code.
 */
public class Weather implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("id")
    public int id;

    @Expose
    @SerializedName("main")
    public String main;

    @Expose
    @SerializedName("description")
    public String description;

    @Expose
    @SerializedName("icon")
    public String icon;

    public Weather() {

    }

    /**
     * Field order must match writeToParcel: id, main, description, icon.
     */
    protected Weather(Parcel in) {
        id = in.readInt();
        main = in.readString();
        description = in.readString();
        icon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(main);
        dest.writeString(description);
        dest.writeString(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };
}
