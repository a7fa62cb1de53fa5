/*
 * Holds the "main" block of an OpenWeatherMap response, mapped by Gson from the JSON keys named in
 * the annotations. It can also be passed in a Parcel: each of the four values is written as a
 * nullable boxed Double and read back in the same order, so a missing key survives the round trip
 * as null.
 */
package com.lorlavia.app.data.openweathermap;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpenWeatherMapMain implements Parcelable, Serializable {
    private final static long serialVersionUID = 1L;

    /**
     * Boxed Double rather than double, so a key absent from the JSON stays null instead of
     * becoming 0.
     */
    @SerializedName("temp")
    @Expose
    public Double temp;
    @SerializedName("pressure")
    @Expose
    public Double pressure;
    @SerializedName("sea_level")
    @Expose
    public Double seaLevel;
    @SerializedName("grnd_level")
    @Expose
    public Double grndLevel;

    public OpenWeatherMapMain() {
    }

    /**
     * Field order here must match writeToParcel. Null values are kept, because
     * writeValue stores each field as a nullable value.
     */
    protected OpenWeatherMapMain(Parcel in) {
        temp = (Double) in.readValue(Double.class.getClassLoader());
        pressure = (Double) in.readValue(Double.class.getClassLoader());
        seaLevel = (Double) in.readValue(Double.class.getClassLoader());
        grndLevel = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Used by Parcel readers, including OpenWeatherMapResponse, to rebuild the nested object.
     */
    public static final Parcelable.Creator<OpenWeatherMapMain> CREATOR = new Parcelable.Creator<OpenWeatherMapMain>() {
        @Override
        public OpenWeatherMapMain createFromParcel(Parcel in) {
            return new OpenWeatherMapMain(in);
        }

        @Override
        public OpenWeatherMapMain[] newArray(int size) {
            return new OpenWeatherMapMain[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field may be null, for example in a response without
     * "sea_level".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(temp);
        dest.writeValue(pressure);
        dest.writeValue(seaLevel);
        dest.writeValue(grndLevel);
    }
}
