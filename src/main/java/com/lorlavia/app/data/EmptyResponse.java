/*
 * Represents a response with no content: an object with no fields, whose writeToParcel and Parcel
 * constructor move no data.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EmptyResponse implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Must stay empty as long as writeToParcel writes nothing, or reading would consume data
     * belonging to whatever follows in the parcel.
     */
    protected EmptyResponse(Parcel in) {
    }

    public static final Creator<EmptyResponse> CREATOR = new Creator<EmptyResponse>() {
        @Override
        public EmptyResponse createFromParcel(Parcel in) {
            return new EmptyResponse(in);
        }

        @Override
        public EmptyResponse[] newArray(int size) {
            return new EmptyResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
