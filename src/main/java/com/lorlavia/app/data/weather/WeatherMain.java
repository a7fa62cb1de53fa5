/*
 * Holds the "main" block of a weather entry: temperatures, pressures, humidity and "temp_kf". Some
 * fields are boxed Doubles and others are primitives, so some missing JSON keys stay null while
 * others fall back to 0. getTemp and getPressure turn null into 0 for callers. The Parcel
 * constructor and writeToParcel must use the same order and the same value-or-primitive form for
 * each field.
 */
package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherMain implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public WeatherMain() {
    }

    /**
     * Boxed, so a "temp" key missing from the JSON leaves null; read it through getTemp to get 0
     * instead.
     */
    @Expose
    @SerializedName("temp")
    public Double temp;

    /**
     * Primitive doubles, so missing min and max temperatures read as 0.0, not null.
     */
    @Expose
    @SerializedName("temp_min")
    public double tempMin;

    @Expose
    @SerializedName("temp_max")
    public double tempMax;

    @Expose
    @SerializedName("pressure")
    public Double pressure;

    @Expose
    @SerializedName("sea_level")
    public Double seaLevel;

    @Expose
    @SerializedName("grnd_level")
    public Double grndLevel;

    /**
     * Primitive int; a missing humidity key reads as 0.
     */
    @Expose
    @SerializedName("humidity")
    public int humidity;

    @Expose
    @SerializedName("temp_kf")
    public Double tempKf;

    /**
     * Boxed fields come back null here when they were null when parcelled.
     */
    protected WeatherMain(Parcel in) {
        // Each readValue here pairs with a writeValue in writeToParcel, and each readDouble or
        // readInt with the matching primitive write; mixing the two forms for a field corrupts
        // every later read.
        temp = (Double) in.readValue(Double.class.getClassLoader());
        tempMin = in.readDouble();
        tempMax = in.readDouble();
        pressure = (Double) in.readValue(Double.class.getClassLoader());
        seaLevel = (Double) in.readValue(Double.class.getClassLoader());
        grndLevel = (Double) in.readValue(Double.class.getClassLoader());
        humidity = in.readInt();
        tempKf = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Returns 0 for a null pressure, so callers cannot tell a missing value from a real zero.
     */
    public double getPressure() {
        if (pressure == null) {
            return 0;
        } else {
            return pressure;
        }
    }

    /**
     * Same null-to-0 rule as getPressure: a null temp is returned as 0.
     */
    public double getTemp() {
        if (temp == null) {
            return 0;
        } else {
            return temp;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed fields are written as values, so temp, pressure, seaLevel, grndLevel and
        // tempKf may be null when parcelling.
        dest.writeValue(temp);
        dest.writeDouble(tempMin);
        dest.writeDouble(tempMax);
        dest.writeValue(pressure);
        dest.writeValue(seaLevel);
        dest.writeValue(grndLevel);
        dest.writeInt(humidity);
        dest.writeValue(tempKf);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherMain> CREATOR = new Creator<WeatherMain>() {
        @Override
        public WeatherMain createFromParcel(Parcel in) {
            return new WeatherMain(in);
        }

        @Override
        public WeatherMain[] newArray(int size) {
            return new WeatherMain[size];
        }
    };
}
