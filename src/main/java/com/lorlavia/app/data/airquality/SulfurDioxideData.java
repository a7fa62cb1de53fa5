/*
 * One sulfur dioxide measurement of precision, pressure and value, filled by Gson from the
 * matching JSON keys. It is flattened to a Parcel as three doubles in a fixed order, and Dioxide
 * and SulfurDioxideResponse write these objects as array elements.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SulfurDioxideData implements Serializable,Parcelable {

    private static final long serialVersionUID = -364455114880100109L;

    /**
     * Every field is a primitive double, so missing JSON keys leave 0.0 instead of null.
     */
    @Expose
    @SerializedName("precision")
    public double precision;

    @Expose
    @SerializedName("pressure")
    public double pressure;

    @Expose
    @SerializedName("value")
    public double value;

    /**
     * Reads precision, pressure, value in that order, mirroring writeToParcel; a Parcel stores
     * values only by position.
     */
    protected SulfurDioxideData(Parcel in) {
        precision = in.readDouble();
        pressure = in.readDouble();
        value = in.readDouble();
    }

    public static final Creator<SulfurDioxideData> CREATOR = new Creator<SulfurDioxideData>() {
        @Override
        public SulfurDioxideData createFromParcel(Parcel in) {
            return new SulfurDioxideData(in);
        }

        @Override
        public SulfurDioxideData[] newArray(int size) {
            return new SulfurDioxideData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay the same as in the Parcel constructor.
        dest.writeDouble(precision);
        dest.writeDouble(pressure);
        dest.writeDouble(value);
    }

    /**
     * Creates an instance with every value at 0.0, for Gson or for callers filling the fields by
     * hand.
     */
    public SulfurDioxideData() {

    }
}
