/*
 * Rates so2 on the first table and tha on the second through computeAqiRounded, keeping the worse.
 * Values in the top range (so2 250, tha 430) or above it return the cap 500; e.g. so2 45 gives 51
 * + 49 / 29 * 14 = 75.
 */
package com.lorlavia.app.aqi

object AqiSo2Calculator {

    private val aqiRanges = arrayOf(
            arrayOf(0, 50), arrayOf(51, 100), arrayOf(101, 250), arrayOf(251, 350), arrayOf(351, 400), arrayOf(401, 500)
    )

    private val concentrationRanges = arrayOf(
            arrayOf(0.0, 30.0), arrayOf(31.0, 60.0), arrayOf(61.0, 90.0), arrayOf(91.0, 120.0), arrayOf(121.0, 249.0),
            arrayOf(250.0, 250.0)
    )

    private val breakpointRanges = arrayOf(
            arrayOf(0.0, 50.0), arrayOf(51.0, 100.0), arrayOf(101.0, 250.0), arrayOf(251.0, 350.0),
            arrayOf(351.0, 429.0), arrayOf(430.0, 430.0)
    )

    @JvmStatic
    fun calculate(so2: Double, tha: Double): AqiResult {
        return computeAqiRounded(so2, tha, concentrationRanges, breakpointRanges, aqiRanges)
    }

}
