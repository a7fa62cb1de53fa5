/*
 * Bundles a user id, the registered devices and a settings snapshot, and carries them through a
 * Parcel, Java serialization or Gson on the @Expose fields. The no-arg constructor fills devices
 * from GeneralPreferences.loadConnectedDevices() and settings from a new ProfileSettings, and
 * leaves uid null.
 */
package com.lorlavia.app.data.profile

import android.os.Parcel
import android.os.Parcelable
import com.lorlavia.app.storage.GeneralPreferences
import com.google.gson.annotations.Expose
import java.io.Serializable

class Profile : Parcelable, Serializable {

    @Expose
    var devices: ArrayList<ProfileDevice> = ArrayList()

    @Expose
    var settings: ProfileSettings?
    @Expose
    var uid: String? = null

    constructor() {
        val regDevices = GeneralPreferences.loadConnectedDevices()
        for (key in regDevices.keys) {
            val holder = regDevices[key]
            // The !! throws NullPointerException when a map entry or its hwVer is null, which
            // aborts construction.
            devices.add(ProfileDevice(holder?.mac, holder?.hwVer!!, holder.fwVer))
        }

        settings = ProfileSettings()
    }

    /**
     * Reads uid, devices and settings in the same order writeToParcel writes them, and casts the
     * list to ArrayList<ProfileDevice> without a check.
     */
    constructor(parcel: Parcel) {
        uid = parcel.readString()
        devices = parcel.readArrayList(ProfileDevice::class.java.classLoader) as ArrayList<ProfileDevice>
        settings = parcel.readParcelable(ProfileSettings::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        parcel.writeList(devices)
        parcel.writeParcelable(settings, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(parcel)
        }

        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }
}
