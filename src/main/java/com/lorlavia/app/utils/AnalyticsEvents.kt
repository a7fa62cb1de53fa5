/*
 * Builds analytics events and user properties for devices, widgets, notifications, news, firmware
 * updates, menus, reminders and sharing, and hands each event name and Bundle to AnalyticsHelper.
 * Event names join a fixed prefix with an enum's type string, so NotificationType.UPDATE gives
 * "sw_show_" followed by that type. hwVersionName turns integer hardware versions into the labels
 * sent in "hw" params. setUserDeviceProperties logs a device-added event and also sets the user
 * properties, while setNoDeviceUserProperty sets has_device back to "no".
 */
@file:JvmName("AnalyticsEvents")

package com.lorlavia.app.utils

import android.os.Bundle
import com.lorlavia.ble.UpdateDataHolder

/**
 * Only versions 1 to 4 have labels, so 3 gives "PLUS" and any other value, including 0 or
 * negatives, gives "unknown".
 */
fun hwVersionName(hwVer: Int): String {
    return when (hwVer) {
        1 -> "1.0"
        2 -> "2.0"
        3 -> "PLUS"
        4 -> "PRO"
        else -> "unknown"
    }
}

/**
 * Each log helper returns whatever AnalyticsHelper.logEvent returns for the event.
 */
fun logUpdateScreenShown(fw: String): String =
    AnalyticsHelper.logEvent("sw_show_${NotificationType.UPDATE.type}", Bundle().apply { putString("fw", fw) })

/**
 * The hw param goes through hwVersionName, so a version of 7 is sent as "unknown".
 */
fun logUpgradeScreenShown(hw_int: Int): String =
    AnalyticsHelper.logEvent("sw_show_${NotificationType.UPGRADE.type}", Bundle().apply { putString("hw", hwVersionName(hw_int)) })

// The barometer widget has no threshold value to report
fun logWidgetWarningOn(type: WidgetType, value: Int): String =
    AnalyticsHelper.logEvent("widget_${type.type}_warning_on", if (type != WidgetType.BAROMETER) Bundle().apply { putInt("value", value) } else null)

/**
 * The event name is the model's analyticsName, so DeviceModel.PRO logs "add_atmo_pro" with fw and
 * mac as string params.
 */
fun logDeviceAdded(type: DeviceModel, fw: String, mac: String): String =
        AnalyticsHelper.logEvent(type.analyticsName, Bundle().apply { putString("fw", fw); putString("mac", mac) })

/**
 * For hwVer 1 to 4 this returns the result of the add event it logs; for any other value it logs
 * no event and returns an empty string, yet still sets every user property.
 */
fun setUserDeviceProperties(holder: UpdateDataHolder, userAddedDevicesCount: Int) : String {
    val hwVer = holder.hwVer
    // Declared without a value because each when branch assigns it exactly once, which Kotlin
    // requires before it is read for user_hw.
    val hwName : String
    val deviceEvent = when (hwVer) {
        1 -> {
            hwName = "1.0"
            logDeviceAdded(DeviceModel.ATMO1, holder.fwVer, holder.mac)
        }
        2 -> {
            hwName = "2.0"
            logDeviceAdded(DeviceModel.ATMO2, holder.fwVer, holder.mac)
        }
        3 -> {
            hwName = "PLUS"
            logDeviceAdded(DeviceModel.PLUS, holder.fwVer, holder.mac)
        }
        4 -> {
            hwName = "PRO"
            logDeviceAdded(DeviceModel.PRO, holder.fwVer, holder.mac)
        }
        else -> {
            // Unknown hardware logs nothing, and the empty string becomes this function's return
            // value.
            hwName = "unknown"
            ""
        }
    }
    // These properties are set after the event in every branch; has_device is always "yes" here.
    AnalyticsHelper.setUserProperty("user_mac", holder.mac)
    AnalyticsHelper.setUserProperty("user_fw", holder.fwVer)
    AnalyticsHelper.setUserProperty("user_hw", hwName)
    // User properties take strings, so a count of 2 is sent as "2".
    AnalyticsHelper.setUserProperty("user_devices_count", userAddedDevicesCount.toString())
    AnalyticsHelper.setUserProperty("has_device", "yes")
    return deviceEvent
}

/**
 * A connect event carries all three device details, with the hardware version turned into its
 * label.
 */
fun logConnectEvent(mac: String, fw: String, hw_int: Int): String =
    AnalyticsHelper.logEvent("lorlavia_connect", Bundle().apply { putString("mac", mac); putString("fw", fw); putString("hw", hwVersionName(hw_int)) })

/**
 * Widget click events carry no params, only the widget's type in the name.
 */
fun logWidgetClick(type: WidgetType): String =
    AnalyticsHelper.logEvent("widget_click_${type.type}", null)

fun logNotificationClick(type: NotificationType): String =
    AnalyticsHelper.logEvent("sw_click_${type.type}", null)

/**
 * The news id is sent as a string param, not a long.
 */
fun logNewsClick(id: Long): String =
    AnalyticsHelper.logEvent("sw_click_${NotificationType.NEWS.type}", Bundle().apply { putString("news_id", id.toString()) })

fun logUpgradeClick(hw_int: Int): String =
    AnalyticsHelper.logEvent("sw_click_${NotificationType.UPGRADE.type}", Bundle().apply { putString("hw", hwVersionName(hw_int)) })

fun logNotificationClose(type: NotificationType): String =
    AnalyticsHelper.logEvent("sw_close_${type.type}", null)

fun logNewsClose(id: Long): String =
    AnalyticsHelper.logEvent("sw_close_${NotificationType.NEWS.type}", Bundle().apply { putString("news_id", id.toString()) })

fun logUpgradeClose(hw_int: Int): String =
    AnalyticsHelper.logEvent("sw_close_${NotificationType.UPGRADE.type}", Bundle().apply { putString("hw", hwVersionName(hw_int)) })

fun logUpdateCompleted(fw: String, fw_new: String, mac: String): String =
    AnalyticsHelper.logEvent("lorlavia_update_completed", Bundle().apply { putString("fw", fw); putString("fw_new", fw_new); putString("mac", mac) })

/**
 * error_type is stored as an int, and the message and mac as strings.
 */
fun logUpdateError(error_type: Int, error_message: String, mac: String): String =
    AnalyticsHelper.logEvent("lorlavia_update_error", Bundle().apply { putInt("error_type", error_type); putString("error_message", error_message); putString("mac", mac) })

fun logUpdateStart(fw: String, fw_new: String, mac: String): String =
    AnalyticsHelper.logEvent("lorlavia_update_start", Bundle().apply { putString("fw", fw); putString("fw_new", fw_new); putString("mac", mac) })

/**
 * Returns whatever setUserProperty returns.
 */
fun setNoDeviceUserProperty() =
    AnalyticsHelper.setUserProperty("has_device", "no")

fun logFeeling(type: Feeling): String =
        AnalyticsHelper.logEvent("feel", Bundle().apply { putString("item_name", type.type) })

fun logLogin(type: LoginType): String =
        AnalyticsHelper.logEvent("login", Bundle().apply { putString("item_name", type.type) })

fun logMenuClick(type: MenuItem): String =
        AnalyticsHelper.logEvent("menu_${type.type}", null)

/**
 * The item name joins "days" and the count, so 7 days gives "days7".
 */
fun logReminderClick(days: Int): String =
        AnalyticsHelper.logEvent("reminder_click", Bundle().apply { putString("item_name", "days${days}") })

fun logReminderShow(days: Int): String =
        AnalyticsHelper.logEvent("reminder_show", Bundle().apply { putString("item_name", "days${days}") })

fun logShare(value: Int): String =
        AnalyticsHelper.logEvent("share", Bundle().apply { putInt("value", value) })

fun logShareMain(): String =
        AnalyticsHelper.logEvent("share_main", null)

fun logShareMap(): String =
        AnalyticsHelper.logEvent("share_map", null)

fun logNotificationShow(type: NotificationType): String =
        AnalyticsHelper.logEvent("sw_show_${type.type}", null)

/**
 * This uses the same event name as logNotificationShow, plus a float value param.
 */
fun logNotificationShowValue(type: NotificationType, value: Float): String =
    AnalyticsHelper.logEvent("sw_show_${type.type}", Bundle().apply { putFloat("value", value) })

fun logNewsShow(id: Long): String =
        AnalyticsHelper.logEvent("sw_show_${NotificationType.NEWS.type}", Bundle().apply { putString("news_id", id.toString()) })
