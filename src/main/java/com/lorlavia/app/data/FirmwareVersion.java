/*
 * Describes one firmware release as Gson reads it: version string and integer, bootloader version,
 * date, English description, title, firmware and bootloader URLs, capability flags, fast and slow
 * mode values, and a color. The Parcel constructor and writeToParcel share one field order, which
 * differs from declaration order.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirmwareVersion implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("ver")
    public String mVerStr;

    /**
     * Parceled after the boolean flags, not beside mVerStr.
     */
    @Expose
    @SerializedName("ver_int")
    public int mVersionInt;

    @Expose
    @SerializedName("boot_ver")
    public String mBootVer;

    @Expose
    @SerializedName("date")
    public long mDate;

    @Expose
    @SerializedName("desc_en")
    public String mDescription;

    @Expose
    @SerializedName("url")
    public String mUrl;

    @Expose
    @SerializedName("title")
    public String mTitle;

    @Expose
    @SerializedName("url_boot")
    public String mUrlBootloader;

    @Expose
    @SerializedName("calibrate")
    public boolean mHasCalibrate;

    @Expose
    @SerializedName("mode_sw")
    public boolean mHasModeSwitch;

    @Expose
    @SerializedName("hst_available")
    public boolean mIsHistoryAvailable;

    /**
     * In the parcel, the two mode values sit between the mode-switch flag and the calibrate flag.
     */
    @Expose
    @SerializedName("mode_fast")
    public int mModeFast;

    @Expose
    @SerializedName("mode_slow")
    public int mModeSlow;

    @Expose
    @SerializedName("color")
    public String mColor;

    /**
     * Reads the strings and the date first, then the mode switch, both mode values, the calibrate
     * and history flags, the version integer, and the color last.
     */
    protected FirmwareVersion(Parcel in) {
        mVerStr = in.readString();
        mBootVer = in.readString();
        mDate = in.readLong();
        mDescription = in.readString();
        mUrl = in.readString();
        mTitle = in.readString();
        mUrlBootloader = in.readString();
        // Booleans travel as ints, and only 1 reads as true.
        mHasModeSwitch = in.readInt() == 1;
        mModeFast = in.readInt();
        mModeSlow = in.readInt();
        mHasCalibrate = in.readInt() == 1;
        mIsHistoryAvailable = in.readInt() == 1;
        mVersionInt = in.readInt();
        mColor = in.readString();
    }

    public static final Creator<FirmwareVersion> CREATOR = new Creator<FirmwareVersion>() {
        @Override
        public FirmwareVersion createFromParcel(Parcel in) {
            return new FirmwareVersion(in);
        }

        @Override
        public FirmwareVersion[] newArray(int size) {
            return new FirmwareVersion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors the constructor's order. A new field must be added at the same position in both
     * methods, or every later field reads the wrong value, for example a string read where an int
     * was written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mVerStr);
        parcel.writeString(mBootVer);
        parcel.writeLong(mDate);
        parcel.writeString(mDescription);
        parcel.writeString(mUrl);
        parcel.writeString(mTitle);
        parcel.writeString(mUrlBootloader);
        parcel.writeInt(mHasModeSwitch ? 1 : 0);
        parcel.writeInt(mModeFast);
        parcel.writeInt(mModeSlow);
        parcel.writeInt(mHasCalibrate ? 1 : 0);
        parcel.writeInt(mIsHistoryAvailable ? 1 : 0);
        parcel.writeInt(mVersionInt);
        parcel.writeString(mColor);
    }
}
