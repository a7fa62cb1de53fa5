/*
 * Widget kinds whose strings form the widget_click_ and widget_…_warning_on event names.
 */
package com.lorlavia.app.utils

enum class WidgetType(val type: String) {
    AQS("aqs"),
    BAROMETER("barometer"),
    TEMPERATURE("temperature"),
    MAP("map"),
    HUMIDITY("humidity"),
    RECOMMENDATION("recommendation"),
    MAP_GLOBAL("map_global"),
    AQI("aqi")
}
