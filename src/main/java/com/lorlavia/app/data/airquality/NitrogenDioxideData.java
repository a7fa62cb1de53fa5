/*
 * Wraps a single No2 reading under the JSON key "no2". It is parceled by delegating to the nested
 * object's own Parcelable implementation.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NitrogenDioxideData implements Serializable,Parcelable {

    private static final long serialVersionUID = 6513874494663589925L;

    /**
     * May be null when the reply lacks "no2"; writeParcelable and readParcelable keep it null.
     */
    @Expose
    @SerializedName("no2")
    public No2 no2;

    protected NitrogenDioxideData(Parcel in) {
        // Uses No2's class loader so the Parcel can find No2's CREATOR when rebuilding the nested
        // object.
        no2 = in.readParcelable(No2.class.getClassLoader());
    }

    public static final Creator<NitrogenDioxideData> CREATOR = new Creator<NitrogenDioxideData>() {
        @Override
        public NitrogenDioxideData createFromParcel(Parcel in) {
            return new NitrogenDioxideData(in);
        }

        @Override
        public NitrogenDioxideData[] newArray(int size) {
            return new NitrogenDioxideData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the class name and the nested fields; the constructor above relies on this as the
        // only entry in the parcel.
        dest.writeParcelable(no2, flags);
    }

    public NitrogenDioxideData() {

    }
}
