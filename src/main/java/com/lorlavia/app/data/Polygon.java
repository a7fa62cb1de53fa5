/*
 * Holds polygon coordinates parsed from JSON as a list of rings, each ring a list of Double
 * arrays. It also moves between Android components as a Parcelable, sending the whole nested list
 * as one Java-serialized value.
 */
package com.lorlavia.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Polygon implements Parcelable, Serializable
{
  private static final long serialVersionUID = 1;

  /**
   * Outer list holds the rings, each inner list holds the points, and each point is a Double array
   * whose length is not checked.
   */
  @Expose
  @SerializedName("coordinates")
  public ArrayList<ArrayList<Double[]>> mCoordinates;

  protected Polygon(Parcel in)
  {
    // The cast is unchecked, so a parcel written by anything other than writeToParcel below can
    // fail later, when the elements are used.
    mCoordinates = (ArrayList<ArrayList<Double[]>>) in.readSerializable();
  }

  public static final Creator<Polygon> CREATOR = new Creator<Polygon>()
  {
    @Override
    public Polygon createFromParcel(Parcel in){ return new Polygon(in); }

    @Override
    public Polygon[] newArray(int size) { return new Polygon[size]; }
  };

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeSerializable(mCoordinates);
  }
}
