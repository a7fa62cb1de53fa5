/*
 * Holds the ozone value of a JSON reply under the key "data" as a single double. It passes between
 * Android components as a Parcelable carrying only that number.
 */
package com.lorlavia.app.data.airquality;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OzoneResponse implements Serializable,Parcelable {

    private static final long serialVersionUID = 8605591346463397781L;

    /**
     * A primitive, so a missing or null JSON value leaves it at 0.0; no null case needs handling.
     */
    @Expose
    @SerializedName("data")
    public double data;

    protected OzoneResponse(Parcel in) {
        // The parcel holds only this double, written by writeToParcel below.
        data = in.readDouble();
    }

    public static final Creator<OzoneResponse> CREATOR = new Creator<OzoneResponse>() {
        @Override
        public OzoneResponse createFromParcel(Parcel in) {
            return new OzoneResponse(in);
        }

        @Override
        public OzoneResponse[] newArray(int size) {
            return new OzoneResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the one value that the Parcel constructor reads back.
        dest.writeDouble(data);
    }

    public OzoneResponse() {

    }
}
