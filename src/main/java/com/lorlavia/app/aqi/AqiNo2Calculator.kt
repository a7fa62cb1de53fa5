/*
 * Converts NO and NO2 readings with exponential curves and adds a fixed offset built the same way.
 * It maps the sum to a level from 1 to 11, then to one of five bands. Only the level is returned;
 * both sub-index slots are 0.
 */
package com.lorlavia.app.aqi

import kotlin.math.E
import kotlin.math.max
import kotlin.math.pow

object AqiNo2Calculator {

    private val concentrationRanges = arrayOf(
            arrayOf(0.0, 1.87), arrayOf(1.88, 3.76), arrayOf(3.76, 5.63), arrayOf(5.64, 7.51),
            arrayOf(7.52, 9.4), arrayOf(9.41, 11.28), arrayOf(11.29, 12.9), arrayOf(12.91, 15.06),
            arrayOf(15.07, 17.21), arrayOf(17.22, 19.36), arrayOf(19.37, 19.37)
    )

    private val aqiRanges = arrayOf(
            arrayOf(1, 3), arrayOf(4, 6), arrayOf(7, 7), arrayOf(8, 10), arrayOf(11, 11)
    )

    @JvmStatic
    fun calculate(no: Double, no2: Double): AqiResult {
        val noPpb = 100.0 * (E.pow(no * 0.0002180567) - 1)
        val no2Ppb = 100.0 * (E.pow(no2 * 0.0002821751) - 1)
        val o3Ppb = 100.0 * (E.pow(0.007300551399999999) - 1)
        val aqi = o3Ppb + max(noPpb, no2Ppb)
        // Values above 19.37 get index 11, the size of the table.
        var baseIndex = concentrationRanges.size
        for (index in concentrationRanges.indices) {
            val r = concentrationRanges[index]
            // Past the shared lower bound of 0, only upper bounds matter, so gaps between ranges
            // never leave a value unmatched. E.g. no 0 and no2 100 give 2.862 + 0.733 = 3.595,
            // under 3.76, so level 2 and band 0.
            if (aqi >= concentrationRanges[0][0] && aqi <= r[1]) {
                baseIndex = index + 1
                break
            }
        }
        var index = 0
        for (aqiRange in aqiRanges) {
            if (baseIndex <= aqiRange[1]) {
                break
            }
            index++
        }
        if (index > aqiRanges.size - 1) {
            index = aqiRanges.size - 1
        }
        return AqiResult(baseIndex, 0, 0, index)
    }

}
