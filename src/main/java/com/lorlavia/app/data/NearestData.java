/*
 * Holds the nearest air-quality record that Gson reads from the keys ts, pm1, pm25, pm10,
 * distance, place_type and place_type_probability; ExtendedUpdateDataHolder turns it into a
 * reading. It parcels the timestamp, the three PM ints, the place type, the probability, and then
 * the distance.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NearestData implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("ts")
    public long mTs;

    @Expose
    @SerializedName("pm1")
    public int mPm1;

    @Expose
    @SerializedName("pm25")
    public int mPm25;

    @Expose
    @SerializedName("pm10")
    public int mPm10;

    /**
     * Declared before the place type yet parceled after the probability, so parcel order follows
     * the two methods, not the declarations.
     */
    @Expose
    @SerializedName("distance")
    public float mDistanceKm;

    @Expose
    @SerializedName("place_type")
    public int mPlaceType;

    @Expose
    @SerializedName("place_type_probability")
    public float mPlaceTypeProbability;

    /**
     * Must read ts, pm1, pm25, pm10, place type, probability, then distance to match
     * writeToParcel. Swapping the two float reads would silently exchange distance and
     * probability.
     */
    protected NearestData(Parcel in) {
        mTs = in.readLong();
        mPm1 = in.readInt();
        mPm25 = in.readInt();
        mPm10 = in.readInt();
        mPlaceType = in.readInt();
        mPlaceTypeProbability = in.readFloat();
        mDistanceKm = in.readFloat();
    }

    public static final Creator<NearestData> CREATOR = new Creator<NearestData>() {
        @Override
        public NearestData createFromParcel(Parcel in) {
            return new NearestData(in);
        }

        @Override
        public NearestData[] newArray(int size) {
            return new NearestData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mTs);
        parcel.writeInt(mPm1);
        parcel.writeInt(mPm25);
        parcel.writeInt(mPm10);
        parcel.writeInt(mPlaceType);
        parcel.writeFloat(mPlaceTypeProbability);
        parcel.writeFloat(mDistanceKm);
    }
}
