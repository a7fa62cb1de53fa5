/*
 * Carries a connected device's firmware version string, integer hardware version and MAC string.
 * Getters and setters read and replace them, and the object is passed between components as a
 * Parcelable.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ConnectedDataHolder implements Parcelable, Serializable {

    @Expose
    private String mFwVer;

    @Expose
    private int mHwVer;

    @Expose
    private String mMac;

    public ConnectedDataHolder(String fwVer, int hwVer, String mac) {
        mFwVer = fwVer;
        mHwVer = hwVer;
        mMac = mac;
    }

    public String getFwVer() {
        return mFwVer;
    }

    public int getHwVer() {
        return mHwVer;
    }

    public String getMac() {
        return mMac;
    }

    public void setFwVer(String mFwVer) {
        this.mFwVer = mFwVer;
    }

    public void setHwVer(int mHwVer) {
        this.mHwVer = mHwVer;
    }

    public void setMac(String mMac) {
        this.mMac = mMac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes string, int, string; the Parcel constructor must read the same three values in the
     * same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mFwVer);
        parcel.writeInt(mHwVer);
        parcel.writeString(mMac);
    }

    public static final Creator<ConnectedDataHolder> CREATOR
            = new Creator<ConnectedDataHolder>() {
        public ConnectedDataHolder createFromParcel(Parcel in) {
            return new ConnectedDataHolder(in);
        }

        public ConnectedDataHolder[] newArray(int size) {
            return new ConnectedDataHolder[size];
        }
    };

    /**
     * Package-private, so code outside this package gets a parceled instance only through CREATOR.
     * A null firmware or MAC string that was written reads back as null.
     */
    ConnectedDataHolder(Parcel in) {
        mFwVer = in.readString();
        mHwVer = in.readInt();
        mMac = in.readString();
    }
}
