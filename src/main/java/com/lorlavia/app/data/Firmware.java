/*
 * Gson-mapped firmware status for a device: the current and available FirmwareVersion, a
 * string-keyed map of versions, a recalibration flag and a color string, with the COLOR_*
 * constants giving fixed color strings. The two versions travel through a Parcel as nested
 * Parcelables and the map through Java serialization.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class Firmware implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COLOR_WHITE = "white";
    public static final String COLOR_BLACK = "black";
    public static final String COLOR_SILVER = "silver";
    public static final String COLOR_TITANIUM = "titanium";
    public static final String COLOR_UNKNOWN = "unknown";

    @Expose
    @SerializedName("current_fw")
    public FirmwareVersion mCurrentFirmware;

    @Expose
    @SerializedName("available_fw")
    public FirmwareVersion mNewFirmware;

    @Expose
    @SerializedName("fw_dict")
    public HashMap<String, FirmwareVersion> mFirmwares;

    @Expose
    @SerializedName("can_recalibrate")
    public boolean mCanRecalibrate;

    @Expose
    @SerializedName("color")
    public String mColor;

    /**
     * Reads available version, map, flag, current version, then color. This is not declaration
     * order but writeToParcel's order, which both methods must share.
     */
    protected Firmware(Parcel in) {
        mNewFirmware = in.readParcelable(FirmwareVersion.class.getClassLoader());
        // The unchecked cast relies on writeToParcel storing a HashMap. The whole map, values
        // included, goes through Java serialization, which FirmwareVersion supports.
        mFirmwares = (HashMap<String, FirmwareVersion>) in.readSerializable();
        mCanRecalibrate = in.readInt() == 1;
        mCurrentFirmware = in.readParcelable(FirmwareVersion.class.getClassLoader());
        mColor = in.readString();
    }

    public static final Creator<Firmware> CREATOR = new Creator<Firmware>() {
        @Override
        public Firmware createFromParcel(Parcel in) {
            return new Firmware(in);
        }

        @Override
        public Firmware[] newArray(int size) {
            return new Firmware[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nested versions are written with flags 0 rather than the caller's flags; null versions
        // read back as null.
        parcel.writeParcelable(mNewFirmware, 0);
        parcel.writeSerializable(mFirmwares);
        parcel.writeInt(mCanRecalibrate ? 1 : 0);
        parcel.writeParcelable(mCurrentFirmware, 0);
        parcel.writeString(mColor);
    }
}
