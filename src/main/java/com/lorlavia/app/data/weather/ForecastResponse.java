/*
 * Holds a forecast response: city, coordinates, status fields and an array of WeatherResponse
 * entries, all mapped by Gson. An extra current-weather entry sits beside the mapped list. The
 * whole tree can be parcelled, because each nested type supplies its own CREATOR. The Parcel
 * constructor must read fields in the exact order writeToParcel writes them, with currentWeather
 * last.
 */
package com.lorlavia.app.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class ForecastResponse implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    public WeatherResponse currentWeather;

    @Expose
    @SerializedName("city")
    public City city;

    @Expose
    @SerializedName("coord")
    public Coord coord;

    @Expose
    @SerializedName("country")
    public String country;

    @Expose
    @SerializedName("cod")
    public String cod;

    @Expose
    @SerializedName("message")
    public double message;

    @Expose
    @SerializedName("cnt")
    public int cnt;

    @Expose
    @SerializedName("list")
    public WeatherResponse[] list;

    public ForecastResponse() {

    }

    /**
     * Reads city, coord, two strings, a double, an int, the list, then currentWeather, which
     * mirrors writeToParcel step by step.
     */
    protected ForecastResponse(Parcel in) {
        city = in.readParcelable(City.class.getClassLoader());
        coord = in.readParcelable(Coord.class.getClassLoader());
        country = in.readString();
        cod = in.readString();
        message = in.readDouble();
        cnt = in.readInt();
        // readArray returns a plain Object[], so copy it into a typed array
        Object[] items = in.readArray(WeatherResponse.class.getClassLoader());
        // A null list stays null; copying into WeatherResponse[] throws ArrayStoreException if any
        // element has another type.
        list = items == null ? null : Arrays.copyOf(items, items.length, WeatherResponse[].class);
        currentWeather = (WeatherResponse) in.readValue(WeatherResponse.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(city, flags);
        dest.writeParcelable(coord, flags);
        dest.writeString(country);
        dest.writeString(cod);
        dest.writeDouble(message);
        dest.writeInt(cnt);
        // writeArray accepts a null array and writes each element as a value, so the elements must
        // be Parcelable to be read back.
        dest.writeArray(list);
        dest.writeValue(currentWeather);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForecastResponse> CREATOR = new Creator<ForecastResponse>() {
        @Override
        public ForecastResponse createFromParcel(Parcel in) {
            return new ForecastResponse(in);
        }

        @Override
        public ForecastResponse[] newArray(int size) {
            return new ForecastResponse[size];
        }
    };
}
