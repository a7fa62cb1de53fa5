/*
 * Scores CO and CO2 as percentages of reference levels 25 and 50, keeps the larger and finds which
 * of six bands it falls in; each sub-index is capped at 201, the top band's only value.
 */
package com.lorlavia.app.aqi

import kotlin.math.max
import kotlin.math.roundToInt

object AqiCoCalculator {

    private val aqiRanges = arrayOf(arrayOf(0, 33), arrayOf(34, 66), arrayOf(67, 99), arrayOf(100, 149),
            arrayOf(150, 200), arrayOf(201, 201))

    @JvmStatic
    fun calculate(co: Double, co2: Double): AqiResult {
        // E.g. co 12.4 rounds to 12, and 12 / 25 * 100 gives 48, which sits in band index 1
        // (34..66).
        val coAqi = subIndex(co.roundToInt().toDouble(), 25.0)
        val co2Aqi = subIndex(co2.roundToInt().toDouble(), 50.0)
        val aqi = max(coAqi, co2Aqi)
        var index = aqiRanges.size - 1
        for (i in aqiRanges.indices) {
            if (aqi in aqiRanges[i][0]..aqiRanges[i][1]) {
                index = i
                break
            }
        }
        return AqiResult(aqi, coAqi, co2Aqi, index)
    }


    fun subIndex(c: Double, referenceLevel: Double): Int {
        val value = (c / referenceLevel * 100).roundToInt()
        return if (value > aqiRanges[aqiRanges.size - 1][1]) aqiRanges[aqiRanges.size - 1][1] else value
    }
}
