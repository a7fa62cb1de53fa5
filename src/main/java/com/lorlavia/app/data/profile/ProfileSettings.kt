/*
 * Carries twelve user settings between GeneralPreferences, a Parcel and Gson-exposed fields. The
 * no-argument constructor copies them out of GeneralPreferences, and update() writes the same
 * twelve back. A settings object that is built, edited and then updated therefore changes the
 * stored preferences. The Parcel constructor and writeToParcel must keep identical field order and
 * encodings, because the parcel stores no field names.
 */
package com.lorlavia.app.data.profile

import android.os.Parcel
import android.os.Parcelable
import com.lorlavia.app.storage.GeneralPreferences
import com.google.gson.annotations.Expose
import java.io.Serializable

class ProfileSettings : Parcelable, Serializable {

    /**
     * Reads in exactly the order writeToParcel writes: two ints, six flag bytes, the AQS level,
     * the humidity flag and level, then the pressure flag.
     */
    constructor(parcel: Parcel) {
        units = parcel.readInt()
        pressure_units = parcel.readInt()
        // A flag reads as true only when its byte is exactly 1. Any other byte value reads as
        // false.
        pressure_auto_sea_level = parcel.readByte() == 1.toByte()
        pressure_gps_altitude = parcel.readByte() == 1.toByte()
        pressure_use_mean_sea_level = parcel.readByte() == 1.toByte()
        contribute_global_map = parcel.readByte() == 1.toByte()
        send_stats = parcel.readByte() == 1.toByte()
        notify_aqs = parcel.readByte() == 1.toByte()
        notify_aqs_level = parcel.readInt()
        notify_humidity = parcel.readByte() == 1.toByte()
        notify_humidity_level = parcel.readInt()
        notify_pressure = parcel.readByte() == 1.toByte()
    }

    /**
     * Both constructors assign all twelve fields in their bodies, which run after these
     * initializers, so none of these initial values survives construction.
     */
    @Expose var pressure_auto_sea_level : Boolean = true
    @Expose var pressure_gps_altitude : Boolean = true
    @Expose var contribute_global_map : Boolean = true

    @Expose var send_stats : Boolean = true
    @Expose var notify_aqs : Boolean = true
    @Expose var notify_aqs_level : Int = 40

    @Expose var notify_humidity : Boolean = true
    @Expose var notify_humidity_level : Int = 15

    @Expose var notify_pressure : Boolean = true

    @Expose var units : Int = 0
    @Expose var pressure_units : Int = 0
    @Expose var pressure_use_mean_sea_level : Boolean = false

    /**
     * Copies each field from GeneralPreferences. Profile's no-arg constructor uses this to take a
     * snapshot of the current settings.
     */
    constructor() {
        units = GeneralPreferences.getUnits()
        pressure_units = GeneralPreferences.getPressure()
        pressure_auto_sea_level = GeneralPreferences.isAutoSeaLevel()
        pressure_gps_altitude = GeneralPreferences.isUseGpsAltitude()
        pressure_use_mean_sea_level = GeneralPreferences.isShowMeanSeaLevel()
        contribute_global_map = GeneralPreferences.isContributeGlobalMap()
        send_stats = GeneralPreferences.isSendStat()
        notify_aqs = GeneralPreferences.isAqsNotificationEnabled()
        notify_aqs_level = GeneralPreferences.getAqsNotificationValue()
        notify_humidity = GeneralPreferences.isHumNotificationEnabled()
        notify_humidity_level = GeneralPreferences.getHumNotificationValue()
        notify_pressure = GeneralPreferences.isPressureFastNotice()
    }

    /**
     * Writes every field back through the matching GeneralPreferences setter, the inverse of the
     * no-arg constructor. Changes to the fields are not stored until this is called.
     */
    fun update(){
        GeneralPreferences.setUnits(units)
        GeneralPreferences.setPressure(pressure_units)
        GeneralPreferences.setAutoSeaLevel(pressure_auto_sea_level)
        GeneralPreferences.setUseGpsAltitude(pressure_gps_altitude)
        GeneralPreferences.setShowMeanSeaLevel(pressure_use_mean_sea_level)
        GeneralPreferences.setContributeGlobalMap(contribute_global_map)
        GeneralPreferences.setSendStat(send_stats)
        GeneralPreferences.setAqsNotification(notify_aqs)
        GeneralPreferences.setAqsNotificationValue(notify_aqs_level)
        GeneralPreferences.setHumNotification(notify_humidity)
        GeneralPreferences.setHumNotificationValue(notify_humidity_level)
        GeneralPreferences.setPressureFastNotice(notify_pressure)
    }

    /**
     * The field order here is the contract the Parcel constructor reads against. Adding a field
     * means adding it at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(units)
        parcel.writeInt(pressure_units)
        // Each boolean goes out as one byte, 1 for true and 0 for false, which is the encoding the
        // Parcel constructor expects.
        parcel.writeByte(if (pressure_auto_sea_level) 1 else 0)
        parcel.writeByte(if (pressure_gps_altitude) 1 else 0)
        parcel.writeByte(if (pressure_use_mean_sea_level) 1 else 0)
        parcel.writeByte(if (contribute_global_map) 1 else 0)
        parcel.writeByte(if (send_stats) 1 else 0)
        parcel.writeByte(if (notify_aqs) 1 else 0)
        parcel.writeInt(notify_aqs_level)
        parcel.writeByte(if (notify_humidity) 1 else 0)
        parcel.writeInt(notify_humidity_level)
        parcel.writeByte(if (notify_pressure) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProfileSettings> {
        override fun createFromParcel(parcel: Parcel): ProfileSettings {
            return ProfileSettings(parcel)
        }

        override fun newArray(size: Int): Array<ProfileSettings?> {
            return arrayOfNulls(size)
        }
    }
}
