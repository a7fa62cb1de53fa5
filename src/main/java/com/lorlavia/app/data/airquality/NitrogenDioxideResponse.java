/*
 * Holds the nitrogen dioxide payload of a JSON reply under the key "data". The payload passes
 * through a Parcel as one nested Parcelable, so the reply can go between Android components.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NitrogenDioxideResponse implements Serializable,Parcelable {

    private static final long serialVersionUID = -1242506507599584011L;

    /**
     * Holds the nested NitrogenDioxideData, which in turn holds the No2 values, giving two levels
     * of nesting.
     */
    @Expose
    @SerializedName("data")
    public NitrogenDioxideData data;


    protected NitrogenDioxideResponse(Parcel in) {
        // Rebuilds the nested object through NitrogenDioxideData's CREATOR, found through its
        // class loader. A null written by writeToParcel comes back as null.
        data = in.readParcelable(NitrogenDioxideData.class.getClassLoader());
    }

    public static final Creator<NitrogenDioxideResponse> CREATOR = new Creator<NitrogenDioxideResponse>() {
        @Override
        public NitrogenDioxideResponse createFromParcel(Parcel in) {
            return new NitrogenDioxideResponse(in);
        }

        @Override
        public NitrogenDioxideResponse[] newArray(int size) {
            return new NitrogenDioxideResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes flags on unchanged, so nested objects are written under the same conditions as
        // this one.
        dest.writeParcelable(data, flags);
    }

    /**
     * Leaves data null until Gson or a caller sets it.
     */
    public NitrogenDioxideResponse() {

    }
}
