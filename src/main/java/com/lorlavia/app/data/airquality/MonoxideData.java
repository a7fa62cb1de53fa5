/*
 * One carbon monoxide measurement of precision, pressure and value, filled by Gson from the
 * matching JSON keys. It is also flattened to a Parcel as three doubles in a fixed order.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MonoxideData implements Serializable,Parcelable {

    private static final long serialVersionUID = -364455114880100109L;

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
     * Reads precision, pressure, value in that order; this must mirror writeToParcel, since a
     * Parcel keeps no field names.
     */
    protected MonoxideData(Parcel in) {
        precision = in.readDouble();
        pressure = in.readDouble();
        value = in.readDouble();
    }

    public static final Creator<MonoxideData> CREATOR = new Creator<MonoxideData>() {
        @Override
        public MonoxideData createFromParcel(Parcel in) {
            return new MonoxideData(in);
        }

        @Override
        public MonoxideData[] newArray(int size) {
            return new MonoxideData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same three-field order as the Parcel constructor; adding a field means adding it to both
        // methods at the same position.
        dest.writeDouble(precision);
        dest.writeDouble(pressure);
        dest.writeDouble(value);
    }

    /**
     * Lets callers and Gson create an empty instance with all three values at 0.0.
     */
    public MonoxideData() {

    }
}
