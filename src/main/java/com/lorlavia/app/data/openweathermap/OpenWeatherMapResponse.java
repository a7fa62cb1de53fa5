/*
 * Top-level OpenWeatherMap response as mapped by Gson: the nested main block plus elevation
 * values. Parcelling writes main as a nested Parcelable, then the two floats, and the Parcel
 * constructor reads them back in that order.
 */
package com.lorlavia.app.data.openweathermap;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpenWeatherMapResponse implements Parcelable, Serializable {
    private final static long serialVersionUID = 1L;

    @SerializedName("main")
    @Expose
    public OpenWeatherMapMain main;
    /**
     * Primitive float, so a missing "elevation" key leaves 0 rather than null.
     */
    @SerializedName("elevation")
    @Expose
    public float elevation;
    @SerializedName("elevation_resolution")
    @Expose
    public float elevationResolution;

    public OpenWeatherMapResponse() {
    }

    protected OpenWeatherMapResponse(Parcel in) {
        // A null main is written as null by writeParcelable and read back as null here. The class
        // loader lets the nested type be found.
        main = in.readParcelable(OpenWeatherMapMain.class.getClassLoader());
        elevation = in.readFloat();
        elevationResolution = in.readFloat();
    }

    public static final Parcelable.Creator<OpenWeatherMapResponse> CREATOR = new Parcelable.Creator<OpenWeatherMapResponse>() {
        @Override
        public OpenWeatherMapResponse createFromParcel(Parcel in) {
            return new OpenWeatherMapResponse(in);
        }

        @Override
        public OpenWeatherMapResponse[] newArray(int size) {
            return new OpenWeatherMapResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reads in the Parcel constructor.
        dest.writeParcelable(main, flags);
        dest.writeFloat(elevation);
        dest.writeFloat(elevationResolution);
    }
}
