/*
 * Loads the account profile and records each of its devices in GeneralPreferences. During initial
 * setup it also makes the first stored device current and applies the profile's settings.
 */
package com.lorlavia.app.commands

import android.text.TextUtils
import com.lorlavia.app.data.profile.Profile
import com.lorlavia.app.request.api.ProfileRequest
import com.lorlavia.app.storage.GeneralPreferences
import com.lorlavia.app.utils.ExceptionWithErrorCode

class ProfileLoadCommand : AuthenticatedCommand<Profile>() {
    @Throws(ExceptionWithErrorCode::class)
    override fun call(): Profile {
        val profile = ProfileRequest(token).call()
        // Evaluated before the devices are recorded: true when no device MAC is stored yet or demo
        // mode is on.
        val initialSetup = TextUtils.isEmpty(GeneralPreferences.getDeviceMac()) || GeneralPreferences.isDemoMode()
        if (profile?.devices != null) {
            for (device in profile.devices) {
                GeneralPreferences.putConnectedDevice(device.mac, device.hw, device.sw)
            }
        }
        val connectedDevices = GeneralPreferences.loadConnectedDevices()
        if (initialSetup) {
            if (connectedDevices.size > 0) {
                // Takes the entry under the map's first key, so which device becomes current
                // follows the map's iteration order.
                val key = connectedDevices.keys.first()
                val defaultLorlavia = connectedDevices[key]
                defaultLorlavia?.run {
                    GeneralPreferences.setDeviceMac(defaultLorlavia.mac)
                    GeneralPreferences.setCurrentHwVer(defaultLorlavia.hwVer)
                    GeneralPreferences.clearCachedFirmware()
                    GeneralPreferences.setCurrentFwVer(defaultLorlavia.fwVer)
                }
            }
            profile.settings?.update()
        }

        return profile
    }
}
