/*
 * Holds one weather or forecast entry: the main block, the conditions array, clouds, wind, sys,
 * the timestamp and elevation values, as Gson maps them. ForecastResponse nests an array of these
 * and one standalone instance. Parcelling goes field by field through each nested type's CREATOR,
 * and the constructor reads in the order writeToParcel writes.
 */
package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class WeatherResponse implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public WeatherResponse() {
    }

    @Expose
    @SerializedName("main")
    public WeatherMain main;

    @Expose
    @SerializedName("weather")
    public Weather[] weather;

    @Expose
    @SerializedName("dt")
    public long dt;

    @Expose
    @SerializedName("clouds")
    public Clouds clouds;

    @Expose
    @SerializedName("wind")
    public Wind wind;

    @Expose
    @SerializedName("sys")
    public Sys sys;

    @Expose
    @SerializedName("dt_txt")
    public String dtTxt;

    /**
     * Primitive floats, so missing elevation keys read as 0.
     */
    @Expose
    @SerializedName("elevation")
    public float elevation;

    @Expose
    @SerializedName("elevation_resolution")
    public float elevationResolution;

    protected WeatherResponse(Parcel in) {
        // The read order (main, weather array, dt, clouds, wind, sys, dtTxt, elevations) must
        // match writeToParcel exactly.
        main = in.readParcelable(WeatherMain.class.getClassLoader());
        // readArray returns a plain Object[], so copy it into a typed array
        Object[] items = in.readArray(Weather.class.getClassLoader());
        // A null weather array stays null; an element that is not a Weather makes the typed copy
        // throw ArrayStoreException.
        weather = items == null ? null : Arrays.copyOf(items, items.length, Weather[].class);
        dt = in.readLong();
        clouds = in.readParcelable(Clouds.class.getClassLoader());
        wind = in.readParcelable(Wind.class.getClassLoader());
        sys = in.readParcelable(Sys.class.getClassLoader());
        dtTxt = in.readString();
        elevation = in.readFloat();
        elevationResolution = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(main, flags);
        // writeArray writes each Weather as a value, so it must be Parcelable; a null array is
        // written as null and restored as null.
        dest.writeArray(weather);
        dest.writeLong(dt);
        dest.writeParcelable(clouds, flags);
        dest.writeParcelable(wind, flags);
        dest.writeParcelable(sys, flags);
        dest.writeString(dtTxt);
        dest.writeFloat(elevation);
        dest.writeFloat(elevationResolution);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherResponse> CREATOR = new Creator<WeatherResponse>() {
        @Override
        public WeatherResponse createFromParcel(Parcel in) {
            return new WeatherResponse(in);
        }

        @Override
        public WeatherResponse[] newArray(int size) {
            return new WeatherResponse[size];
        }
    };
}
