/*
 * One nitrogen dioxide value with its precision, filled by Gson from "precision" and "value". It
 * is parceled as two doubles in a fixed order.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class No2 implements Serializable,Parcelable {

    private static final long serialVersionUID = 2911202578188417015L;

    @Expose
    @SerializedName("precision")
    public double precision;

    @Expose
    @SerializedName("value")
    public double value;

    /**
     * Reads precision first and value second, matching writeToParcel exactly; swapping either
     * order would silently exchange the two numbers.
     */
    protected No2(Parcel in) {
        precision = in.readDouble();
        value = in.readDouble();
    }

    public static final Creator<No2> CREATOR = new Creator<No2>() {
        @Override
        public No2 createFromParcel(Parcel in) {
            return new No2(in);
        }

        @Override
        public No2[] newArray(int size) {
            return new No2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be added here and in the Parcel constructor at the same position.
        dest.writeDouble(precision);
        dest.writeDouble(value);
    }

    public No2() {

    }
}
