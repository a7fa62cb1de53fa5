/*
 * Turns NO and NO2 readings into levels from 1 to 11 through scaled exponential curves, clamping
 * each, and reports the larger level with its band among four.
 */
package com.lorlavia.app.aqi

import kotlin.math.E
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object AqiNoxCalculator {

    private val aqiRanges = arrayOf(
            arrayOf(1, 3), arrayOf(4, 6), arrayOf(7, 10), arrayOf(11, 11)
    )

    @JvmStatic
    fun calculate(no: Double, no2: Double): AqiResult {
        // Sensor readings converted with fixed exponential coefficients
        val noPpm = (100.0 * (E.pow(no * 0.000487) - 1)) * 0.9615384615384615
        val no2Ppm = (100.0 * (E.pow(no2 * 0.000297) - 1)) * 0.8547008547008548
        val noIAQI = max(1, min(11, noPpm.roundToInt()))
        val no2IAQI = max(1, min(11, no2Ppm.roundToInt()))
        // E.g. no 100 gives 100 * (e^0.0487 - 1) * 0.9615 = 4.80, rounding to 5; with no2 at 0 the
        // larger is 5, band 1 (4..6).
        val aqi = max(noIAQI, no2IAQI)
        var index = 0
        for (aqiRange in aqiRanges) {
            if (aqi <= aqiRange[1]) {
                break
            }
            index++
        }
        if (index > aqiRanges.size - 1) {
            index = aqiRanges.size - 1
        }
        return AqiResult(aqi, noIAQI, no2IAQI, index)
    }

}
