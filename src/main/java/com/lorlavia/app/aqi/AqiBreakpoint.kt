package com.lorlavia.app.aqi

/**
 * Index is a band position, aqiRanges.size for capped values, or -1 below range.
 */
class AqiBreakpoint(val index: Int, val aqiRange: Array<Int>, val breakpoints: Array<Double>)
