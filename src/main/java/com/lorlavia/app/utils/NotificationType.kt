package com.lorlavia.app.utils

/**
 * Each key is the string form of the type; keys must stay unique to map back to a constant.
 */
enum class NotificationType(val key: String) {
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
