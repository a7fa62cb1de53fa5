package com.lorlavia.app.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcel field order must match in readFromParcel and writeToParcel: timestamp, pressure,
 * altitude, label.
 */
public class UpdatePressureHolder implements Parcelable, Serializable
{
	public float pressure;
	public long timestamp;
	public float altitude;
	public String label;

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public UpdatePressureHolder createFromParcel(Parcel parcel)
		{
			return new UpdatePressureHolder(parcel);
		}

		@Override
		public UpdatePressureHolder[] newArray(int i)
		{
			return new UpdatePressureHolder[i];
		}
	};

	public UpdatePressureHolder()
	{
	}

	public void readFromParcel(Parcel parcel)
	{
		timestamp = parcel.readLong();
		pressure = parcel.readFloat();
		altitude = parcel.readFloat();
		label = parcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeLong(timestamp);
		parcel.writeFloat(pressure);
		parcel.writeFloat(altitude);
		parcel.writeString(label);
	}

	public UpdatePressureHolder(Parcel parcel)
	{
		readFromParcel(parcel);
	}
}
