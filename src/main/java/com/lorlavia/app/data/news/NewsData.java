/*
 * Holds one news item as Gson maps it from JSON keys such as "title", "date_start" and "image_x1".
 * It can travel in an Android Parcel, and the Parcel constructor must read fields in the order
 * writeToParcel writes them. Up to three NewsImage objects are nested and parcelled through their
 * own CREATOR. Sorting a list of these items with compareTo puts the newest start date first.
 */
package com.lorlavia.app.data.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NewsData implements Serializable, Parcelable, Comparable<NewsData> {
    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("button")
    public String mButton;

    @Expose
    @SerializedName("date_created")
    public long mDateCreated;

    @Expose
    @SerializedName("date_end")
    public long mDateEnd;

    @Expose
    @SerializedName("date_start")
    public long mDateStart;

    @Expose
    @SerializedName("id")
    public long mId;

    @Expose
    @SerializedName("image_x1")
    public NewsImage mImageX1;

    @Expose
    @SerializedName("image_x2")
    public NewsImage mImageX2;

    @Expose
    @SerializedName("image_x3")
    public NewsImage mImageX3;

    @Expose
    @SerializedName("message")
    public String mMessage;

    @Expose
    @SerializedName("title")
    public String mTitle;

    @Expose
    @SerializedName("url")
    public String mUrl;

    /**
     * The read order must match writeToParcel field for field: strings, then four longs, then
     * three images, then three strings.
     */
    protected NewsData(Parcel in) {
        mButton = in.readString();
        mDateCreated = in.readLong();
        mDateEnd = in.readLong();
        mDateStart = in.readLong();
        mId = in.readLong();
        // Each image is read with the NewsImage class loader; an image parcelled as null is read
        // back as null.
        mImageX1 = in.readParcelable(NewsImage.class.getClassLoader());
        mImageX2 = in.readParcelable(NewsImage.class.getClassLoader());
        mImageX3 = in.readParcelable(NewsImage.class.getClassLoader());
        mMessage = in.readString();
        mTitle = in.readString();
        mUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mButton);
        dest.writeLong(mDateCreated);
        dest.writeLong(mDateEnd);
        dest.writeLong(mDateStart);
        dest.writeLong(mId);
        dest.writeParcelable(mImageX1, flags);
        dest.writeParcelable(mImageX2, flags);
        dest.writeParcelable(mImageX3, flags);
        dest.writeString(mMessage);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewsData> CREATOR = new Creator<NewsData>() {
        @Override
        public NewsData createFromParcel(Parcel in) {
            return new NewsData(in);
        }

        @Override
        public NewsData[] newArray(int size) {
            return new NewsData[size];
        }
    };

    @Override
    public int compareTo(NewsData newsData) {
        // Subtracts this start date from the other's, so a later start sorts first; with this =
        // 100 and other = 200 the result is 100, which places this item after the other.
        return (int) (newsData.mDateStart - this.mDateStart);
    }

    /**
     * Leaves every field at its default (null or 0) for the caller or Gson to fill.
     */
    public NewsData() {

    }
}
