/*
 * Holds a calibration payload that Gson fills from the JSON keys "cmd", "need_reboot" and "const",
 * and that is passed between Android components as a Parcelable.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CalibrationData implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("cmd")
    public String[] mCmds;

    @Expose
    @SerializedName("need_reboot")
    public boolean mIsNeedReboot;

    @Expose
    @SerializedName("const")
    public String mConst;

    /**
     * Reads in exactly the order writeToParcel writes: string array, one flag byte, then string.
     * Changing one side alone shifts every later field.
     */
    protected CalibrationData(Parcel in) {
        mCmds = in.createStringArray();
        // Only a byte equal to 1 gives true, matching the 1 or 0 byte that writeToParcel writes.
        mIsNeedReboot = in.readByte() == 1;
        mConst = in.readString();
    }

    public static final Creator<CalibrationData> CREATOR = new Creator<CalibrationData>() {
        @Override
        public CalibrationData createFromParcel(Parcel in) {
            return new CalibrationData(in);
        }

        @Override
        public CalibrationData[] newArray(int size) {
            return new CalibrationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(mCmds);
        parcel.writeByte(mIsNeedReboot ? (byte) 1 : (byte) 0);
        parcel.writeString(mConst);
    }
}
