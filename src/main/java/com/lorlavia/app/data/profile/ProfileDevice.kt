/*
 * Holds one device's mac, hw and sw values and carries them through a Parcel, Java serialization
 * or Gson.
 */
package com.lorlavia.app.data.profile

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import java.io.Serializable

class ProfileDevice(@Expose var mac: String?, @Expose var hw: Int
                    , @Expose var sw: String?) : Parcelable, Serializable {


    /**
     * Reads mac, hw and sw in the order writeToParcel writes them. Reordering only one side would
     * shift every later value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mac)
        parcel.writeInt(hw)
        parcel.writeString(sw)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProfileDevice> {
        override fun createFromParcel(parcel: Parcel): ProfileDevice {
            return ProfileDevice(parcel)
        }

        override fun newArray(size: Int): Array<ProfileDevice?> {
            return arrayOfNulls(size)
        }
    }
}
