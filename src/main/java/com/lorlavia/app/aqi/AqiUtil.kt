package com.lorlavia.app.aqi

import kotlin.math.max
import kotlin.math.roundToInt

// Index of a value that lies below its breakpoint range
private val BELOW_RANGE = -1

/**
 * Both pollutants use the same AQI bands; the larger sub-index decides the band index.
 */
fun computeAqi(pm25: Double, pm10: Double, a25: Array<Array<Double>>, a10: Array<Array<Double>>,
               aqi_a: Array<Array<Int>>): AqiResult {
    val pm25a = interpolateAqi(pm25, a25, aqi_a)
    val pm10a = interpolateAqi(pm10, a10, aqi_a)
    val total = max(pm25a, pm10a)
    var index = 0
    for (aqiRange in aqi_a) {
        if (total <= aqiRange[1]) {
            break
        }
        index++
    }
    if (index > aqi_a.size - 1) {
        index = aqi_a.size - 1
    }
    return AqiResult(total, pm25a, pm10a, index)
}

/**
 * Linear interpolation within the matched band. For example, c = 100 in 51..150 over 51..100 gives
 * 98/99 × 49 + 51, rounded to 100.
 */
fun interpolateAqi(c: Double, av: Array<Array<Double>>, aqi_a: Array<Array<Int>>, defaultValueOrigin: Int = 0): Int {
    val aqiRanges: Array<Array<Int>> = aqi_a
    // Zero selects the top AQI value of the last band as the cap.
    val defaultValue = if (defaultValueOrigin == 0) aqi_a[aqi_a.size - 1][1] else defaultValueOrigin
    val aqiBreakpoint: AqiBreakpoint = findBreakpoint(c, av, defaultValue, aqiRanges)
    return when (val index = aqiBreakpoint.index) {
        aqiRanges.size -> {
            defaultValue
        }
        BELOW_RANGE -> {
            0
        }
        else -> {
            val breakpointsVal = av[index]
            ((aqiRanges[index][1] - aqiRanges[index][0]).toDouble() /
                    (breakpointsVal[1] - breakpointsVal[0])
                    * (c - breakpointsVal[0]) + aqiRanges[index][0]).roundToInt()
        }
    }
}

// A range whose upper AQI bound reaches the default value is reported with index aqi_a.size
fun findBreakpoint(c: Double, array: Array<Array<Double>>, defaultValue: Int, aqi_a: Array<Array<Int>>): AqiBreakpoint {
    for (i in array.indices) {
        if (c in array[i][0]..array[i][1]) {
            return if (defaultValue > aqi_a[i][1]) {
                AqiBreakpoint(i, aqi_a[i], array[i])
            } else
                AqiBreakpoint(aqi_a.size, aqi_a[i], array[i])
        }
        // A value between two ranges is reported as below the next range and yields 0.
        if (c < array[i][0]) {
            return AqiBreakpoint(BELOW_RANGE, aqi_a[i], array[i])
        }
    }
    // Values above every range are capped; assumes the breakpoint and AQI tables have equal
    // length.
    return AqiBreakpoint(aqi_a.size, aqi_a[aqi_a.size - 1],
            array[aqi_a.size - 1])

}

fun computeAqiRounded(pm25: Double, pm10: Double, a25: Array<Array<Double>>, a10: Array<Array<Double>>,
                      aqi_a: Array<Array<Int>>): AqiResult {
    // Both concentrations are rounded to integers first so they fall inside the integer-edged
    // ranges.
    return computeAqi(pm25.roundToInt().toDouble(), pm10.roundToInt().toDouble(),
            a25, a10, aqi_a)
}
