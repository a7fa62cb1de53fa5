/*
 * Wraps the "data" array of carbon monoxide readings from a JSON reply. It passes between Android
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

public class MonoxideResponse implements Serializable,Parcelable {
    private static final long serialVersionUID = 1;

    /**
     * Gson fills this from the JSON key "data"; if the key is missing, the field stays null.
     */
    @Expose
    @SerializedName("data")
    public MonoxideData[] data;

    public MonoxideResponse() {
    }

    protected MonoxideResponse(Parcel in) {
        // readArray returns Object[], so copy into a typed array
        Object[] array = in.readArray(MonoxideData.class.getClassLoader());
        // A typed copy is needed because the Parcel hands back Object elements. A null array stays
        // null, and an element of another type throws ArrayStoreException.
        data = array == null ? null : Arrays.copyOf(array, array.length, MonoxideData[].class);
    }

    public static final Creator<MonoxideResponse> CREATOR = new Creator<MonoxideResponse>() {
        @Override
        public MonoxideResponse createFromParcel(Parcel in) {
            return new MonoxideResponse(in);
        }

        @Override
        public MonoxideResponse[] newArray(int size) {
            return new MonoxideResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the array as generic values, so each element must be Parcelable; a null array is
        // written as null.
        dest.writeArray(data);
    }
}
