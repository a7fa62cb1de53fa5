/*
 * Shared piecewise-linear AQI math: each of two readings is interpolated on its own breakpoint
 * table against a common AQI table, and the larger result picks the band. Index -1 from
 * findBreakpoint scores 0 and aqiRanges.size scores the cap; breakpoint tables need as many rows
 * as aqiRanges.
 */
package com.lorlavia.app.aqi

import kotlin.math.max
import kotlin.math.roundToInt

// Index of a value that lies below its breakpoint range
private val BELOW_RANGE = -1

fun computeAqi(value1: Double, value2: Double, ranges1: Array<Array<Double>>, ranges2: Array<Array<Double>>,
               aqiRanges: Array<Array<Int>>): AqiResult {
    val aqi1 = interpolateAqi(value1, ranges1, aqiRanges)
    val aqi2 = interpolateAqi(value2, ranges2, aqiRanges)
    val total = max(aqi1, aqi2)
    var index = 0
    for (aqiRange in aqiRanges) {
        // The first band whose upper bound reaches the total wins, so with bands 0..50 and 51..100
        // a total of 61 gives index 1.
        if (total <= aqiRange[1]) {
            break
        }
        index++
    }
    if (index > aqiRanges.size - 1) {
        index = aqiRanges.size - 1
    }
    return AqiResult(total, aqi1, aqi2, index)
}

fun interpolateAqi(c: Double, breakpoints: Array<Array<Double>>, aqiRanges: Array<Array<Int>>, defaultValueOrigin: Int = 0): Int {
    // Zero selects the top band's upper bound as the cap.
    val defaultValue = if (defaultValueOrigin == 0) aqiRanges[aqiRanges.size - 1][1] else defaultValueOrigin
    val aqiBreakpoint: AqiBreakpoint = findBreakpoint(c, breakpoints, defaultValue, aqiRanges)
    return when (val index = aqiBreakpoint.index) {
        aqiRanges.size -> {
            defaultValue
        }
        BELOW_RANGE -> {
            0
        }
        else -> {
            // Linear within the band: for 16..35 mapped to 51..100, c 20 gives 49 / 19 * 4 + 51 =
            // 61.3, rounding to 61.
            val breakpointsVal = breakpoints[index]
            ((aqiRanges[index][1] - aqiRanges[index][0]).toDouble() /
                    (breakpointsVal[1] - breakpointsVal[0])
                    * (c - breakpointsVal[0]) + aqiRanges[index][0]).roundToInt()
        }
    }
}

// A range whose upper AQI bound reaches the default value is reported with index aqiRanges.size
fun findBreakpoint(c: Double, breakpoints: Array<Array<Double>>, defaultValue: Int, aqiRanges: Array<Array<Int>>): AqiBreakpoint {
    for (i in breakpoints.indices) {
        if (c in breakpoints[i][0]..breakpoints[i][1]) {
            return if (defaultValue > aqiRanges[i][1]) {
                AqiBreakpoint(i, aqiRanges[i], breakpoints[i])
            } else
                AqiBreakpoint(aqiRanges.size, aqiRanges[i], breakpoints[i])
        }
        // Ranges ascend, so a value below this range's start that matched no earlier range sits
        // below the table or in a gap between ranges, and it scores 0.
        if (c < breakpoints[i][0]) {
            return AqiBreakpoint(BELOW_RANGE, aqiRanges[i], breakpoints[i])
        }
    }
    return AqiBreakpoint(aqiRanges.size, aqiRanges[aqiRanges.size - 1],
            breakpoints[aqiRanges.size - 1])

}

fun computeAqiRounded(value1: Double, value2: Double, ranges1: Array<Array<Double>>, ranges2: Array<Array<Double>>,
                      aqiRanges: Array<Array<Int>>): AqiResult {
    return computeAqi(value1.roundToInt().toDouble(), value2.roundToInt().toDouble(),
            ranges1, ranges2, aqiRanges)
}
