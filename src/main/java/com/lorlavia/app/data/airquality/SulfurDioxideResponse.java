/*
 * Wraps the "data" array of sulfur dioxide readings from a JSON reply. It passes between Android
 * components by writing the array as generic Parcel values and copying them back into a typed
 * array.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class SulfurDioxideResponse implements Serializable,Parcelable {

    private static final long serialVersionUID = 1;

    /**
     * Gson fills this from "data"; the array is null when the key is absent or when an empty
     * instance is created.
     */
    @Expose
    @SerializedName("data")
    public SulfurDioxideData[] data;

    public SulfurDioxideResponse() {
    }

    protected SulfurDioxideResponse(Parcel in) {
        // readArray returns Object[], so copy into a typed array
        Object[] array = in.readArray(SulfurDioxideData.class.getClassLoader());
        // The Parcel returns Object elements, so they are copied into a SulfurDioxideData array. A
        // null array stays null, and an element of another type throws ArrayStoreException.
        data = array == null ? null : Arrays.copyOf(array, array.length, SulfurDioxideData[].class);
    }

    public static final Creator<SulfurDioxideResponse> CREATOR = new Creator<SulfurDioxideResponse>() {
        @Override
        public SulfurDioxideResponse createFromParcel(Parcel in) {
            return new SulfurDioxideResponse(in);
        }

        @Override
        public SulfurDioxideResponse[] newArray(int size) {
            return new SulfurDioxideResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element goes through Parcel's generic value writing, which uses SulfurDioxideData's
        // Parcelable support.
        dest.writeArray(data);
    }
}
