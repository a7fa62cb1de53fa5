/*
 * Pairs an array of sulfur dioxide readings with a single nitrogen dioxide reading. Values are set
 * through the constructors or setters, or by Gson for the exposed fields. The object is flattened
 * to a Parcel by writing the array first and the nitrogen object second. The Parcel constructor
 * reads them back in that same order.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Arrays;

public class Dioxide implements Serializable,Parcelable {

    private static final long serialVersionUID = 1;

    /**
     * May be null; the parcel round trip keeps null as null.
     */
    @Expose
    public SulfurDioxideData[] sulfurDioxideData;

    public void setNitrogenDioxideData(NitrogenDioxideData nitrogenDioxide) {
        this.nitrogenDioxideData = nitrogenDioxide;
    }

    @Expose
    public NitrogenDioxideData nitrogenDioxideData;

    public void setSulfurDioxideData(SulfurDioxideData[] sulfurDioxide) {
        this.sulfurDioxideData = sulfurDioxide;
    }

    public Dioxide() {

    }

    public Dioxide(SulfurDioxideData[] sulfurDioxideData, NitrogenDioxideData nitrogenDioxideData) {
        this.sulfurDioxideData = sulfurDioxideData;
        this.nitrogenDioxideData = nitrogenDioxideData;
    }

    protected Dioxide(Parcel in) {
        // readArray returns Object[], so copy into a typed array
        Object[] array = in.readArray(SulfurDioxideData.class.getClassLoader());
        // The cast-copy throws ArrayStoreException if any element read back is not a
        // SulfurDioxideData. A null array from the parcel stays null.
        sulfurDioxideData = array == null ? null : Arrays.copyOf(array, array.length, SulfurDioxideData[].class);
        // Must come after the array read, matching the write order in writeToParcel. A null object
        // written there is read back as null.
        nitrogenDioxideData = in.readParcelable(NitrogenDioxideData.class.getClassLoader());
    }

    public static final Creator<Dioxide> CREATOR = new Creator<Dioxide>() {
        @Override
        public Dioxide createFromParcel(Parcel in) {
            return new Dioxide(in);
        }

        @Override
        public Dioxide[] newArray(int size) {
            return new Dioxide[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes each element as a generic value, so every element must be a Parcelable
        // that the class loader passed when reading can resolve.
        dest.writeArray(sulfurDioxideData);
        dest.writeParcelable(nitrogenDioxideData, flags);
    }
}
