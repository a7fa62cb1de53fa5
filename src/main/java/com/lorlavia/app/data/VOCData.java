/*
 * Carries one air-quality reading: an id and an averaged score, read from JSON fields "_id" and
 * "avg". The object can cross Android component boundaries as a Parcelable.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VOCData implements Parcelable,Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Filled from the JSON key "avg", not from a key named after the field.
     */
    @Expose
    @SerializedName("avg")
    public double mAQS;

    @Expose
    @SerializedName("_id")
    public String mId;

    /**
     * Reads the string and then the double, in the same order writeToParcel writes them; changing
     * one order without the other breaks the parcel.
     */
    protected VOCData(Parcel in) {
        mId = in.readString();
        mAQS = in.readDouble();
    }

    public static final Creator<VOCData> CREATOR = new Creator<VOCData>() {
        @Override
        public VOCData createFromParcel(Parcel in) {
            return new VOCData(in);
        }

        @Override
        public VOCData[] newArray(int size) {
            return new VOCData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeDouble(mAQS);
    }
}
