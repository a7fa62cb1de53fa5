/*
 * Menu entries whose strings complete the menu_ event name, so SETTINGS logs "menu_settings".
 */
package com.lorlavia.app.utils

enum class MenuItem(val type: String) {
    AQS("aqs"),
    TEMPERATURE("temperature"),
    BAROMETER("barometer"),
    MAP("map"),
    INFO("info"),
    SETTINGS("settings"),
    SUPPORT("support"),
    REFERRAL("referral"),
    BLOG("blog"),
    FACEBOOK("facebook"),
    INSTAGRAM("instagram"),
    TWITTER("twitter"),
    YOUTUBE("youtube")
}
