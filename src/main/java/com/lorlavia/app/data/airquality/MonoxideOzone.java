/*
 * Bundles a carbon monoxide reading array with a single ozone value. It is built through either
 * constructor, the setters, or Gson. For Parcel transport it writes the array first and the double
 * second, and the Parcel constructor reads them back in that order.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Arrays;

public class MonoxideOzone implements Serializable,Parcelable {
    private static final long serialVersionUID = 1;

    /**
     * Each element is a MonoxideData. The array may be null, and the parcel round trip keeps it
     * null.
     */
    @Expose
    public MonoxideData[] monoxideData;

    public void setOzoneData(double ozoneData) {
        this.ozoneData = ozoneData;
    }

    /**
     * A plain double, so when unset it holds 0.0 rather than null.
     */
    @Expose
    public double ozoneData;

    public void setMonoxideData(MonoxideData[] monoxide) {
        this.monoxideData = monoxide;
    }

    public MonoxideOzone(MonoxideData[] monoxideData, double ozoneData) {
        this.monoxideData = monoxideData;
        this.ozoneData = ozoneData;
    }

    public MonoxideOzone() {

    }

    protected MonoxideOzone(Parcel in) {
        // readArray returns Object[], so copy into a typed array
        Object[] array = in.readArray(MonoxideData.class.getClassLoader());
        // Copies the Object array from the parcel into a typed MonoxideData array. A null array
        // stays null, and a foreign element throws ArrayStoreException.
        monoxideData = array == null ? null : Arrays.copyOf(array, array.length, MonoxideData[].class);
        // Read after the array because writeToParcel writes the array first.
        ozoneData = in.readDouble();
    }

    public static final Creator<MonoxideOzone> CREATOR = new Creator<MonoxideOzone>() {
        @Override
        public MonoxideOzone createFromParcel(Parcel in) {
            return new MonoxideOzone(in);
        }

        @Override
        public MonoxideOzone[] newArray(int size) {
            return new MonoxideOzone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each element is written as a generic Parcel value, so the elements must be Parcelable.
        dest.writeArray(monoxideData);
        dest.writeDouble(ozoneData);
    }
}
