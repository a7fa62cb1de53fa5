/*
 * Rates PM2.5 by interpolating c on the first table and tha on the second, keeping the worse;
 * anything in the top range returns the cap 500.
 */
package com.lorlavia.app.aqi

import kotlin.math.roundToInt

object AqiPm25Calculator {

    private val aqiRanges = arrayOf(
            arrayOf(0, 50), arrayOf(51, 100), arrayOf(101, 150), arrayOf(151, 200), arrayOf(201, 300), arrayOf(301, 500)
    )

    private val concentrationRanges = arrayOf(
            arrayOf(0.0, 12.0), arrayOf(12.1, 35.4), arrayOf(35.5, 55.4), arrayOf(55.5, 150.4), arrayOf(150.5, 250.4),
            arrayOf(250.5, 500.4)
    )

    private val breakpointRanges = arrayOf(
            arrayOf(0.0, 54.0), arrayOf(55.0, 154.0), arrayOf(155.0, 254.0), arrayOf(255.0, 354.0),
            arrayOf(355.0, 424.0), arrayOf(425.0, 604.0)
    )

    @JvmStatic
    fun calculate(c: Double, tha: Double): AqiResult {
        // c is rounded to one decimal to match the tables' grid, so 35.46 becomes 35.5 and scores
        // 101, while 35.44 becomes 35.4 and scores 100.
        return computeAqi(c.times(10).roundToInt().div(10.0), tha.roundToInt().toDouble(), concentrationRanges, breakpointRanges, aqiRanges)
    }

}
