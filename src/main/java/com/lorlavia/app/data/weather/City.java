package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The forecast location: id, name, position and country code.
 */
public class City implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("id")
    public long id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("coord")
    public Coord coord;

    @Expose
    @SerializedName("country")
    public String country;

    public City() {

    }

    /**
     * Field order must match writeToParcel: id, name, coord, country.
     */
    protected City(Parcel in) {
        id = in.readLong();
        name = in.readString();
        coord = in.readParcelable(Coord.class.getClassLoader());
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeParcelable(coord, flags);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
