package com.lorlavia.app.aqi

/**
 * Result of an AQI calculation: the combined value, the two sub-indices it was taken from, and
 * the position of the band (level) the value falls in.
 */
data class AqiResult(val aqi: Int, val sub1: Int, val sub2: Int, val index: Int)
