package com.lorlavia.app.utils

/**
 * Each type string is the string form of the type; they must stay unique to map back to a constant.
 */
enum class NotificationType(val type: String) {
    VOC_HIGH("voc_high"),
    PM_UNHEALTHY("pm_unhealthy"),
    PM_SENSITIVE("pm_sensitive"),
    NEWS("news"),
    UPDATE("update"),
    LOGIN("login"),
    HUMIDITY("humidity"),
    PRESSURE("pressure"),
    UPGRADE("upgrade"),
    REFERRAL("referral")
}
