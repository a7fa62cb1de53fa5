/*
 * Holds one news image entry, an integer size and a URL mapped by Gson from "size" and "url".
 * NewsData nests three of these and parcels them through this CREATOR.
 */
package com.lorlavia.app.data.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewsImage implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("size")
    public int mSize;

    @Expose
    @SerializedName("url")
    public String mUrl;

    public NewsImage() {

    }

    /**
     * Reads the int and then the string, in the same order writeToParcel writes them.
     */
    protected NewsImage(Parcel in) {
        mSize = in.readInt();
        mUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSize);
        dest.writeString(mUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsImage> CREATOR = new Creator<NewsImage>() {
        @Override
        public NewsImage createFromParcel(Parcel in) {
            return new NewsImage(in);
        }

        @Override
        public NewsImage[] newArray(int size) {
            return new NewsImage[size];
        }
    };
}
