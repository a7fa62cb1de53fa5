/*
 * Maps each device model to the analytics event logged when it is added.
 */
package com.lorlavia.app.utils

enum class DeviceModel(val analyticsName: String) {
    ATMO1("add_atmo_1"),
    ATMO2("add_atmo_2"),
    PLUS("add_atmo_plus"),
    PRO("add_atmo_pro")
}
