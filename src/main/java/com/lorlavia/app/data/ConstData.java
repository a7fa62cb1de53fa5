/*
 * Pairs a const string with a nested CalibrationData, both filled by Gson under "const" and
 * "calibration". Parceling writes the string first and the nested object second.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConstData implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("const")
    public String mConst;

    @Expose
    @SerializedName("calibration")
    public CalibrationData mCalibration;

    protected ConstData(Parcel in) {
        mConst = in.readString();
        // Passing CalibrationData's class loader lets the Parcel find that class's CREATOR. A null
        // mCalibration that was written reads back as null.
        mCalibration = in.readParcelable(CalibrationData.class.getClassLoader());
    }

    public static final Creator<ConstData> CREATOR = new Creator<ConstData>() {
        @Override
        public ConstData createFromParcel(Parcel in) {
            return new ConstData(in);
        }

        @Override
        public ConstData[] newArray(int size) {
            return new ConstData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mConst);
        // Forwards the caller's flags to the nested object.
        parcel.writeParcelable(mCalibration, i);
    }
}
