/*
 * Maps H2S readings to an AQI through computeAqiRounded, interpolating avg10s on the first table
 * and t30m on the second and keeping the worse. Any reading in the top range returns 500 outright,
 * since that band's upper AQI equals the cap.
 */
package com.lorlavia.app.aqi

object AqiH2sCalculator {

    private val aqiRanges = arrayOf(
            arrayOf(0, 50), arrayOf(51, 100), arrayOf(101, 250), arrayOf(251, 500)
    )

    private val concentrationRanges = arrayOf(
            arrayOf(0.0, 15.0), arrayOf(16.0, 35.0), arrayOf(36.0, 75.0), arrayOf(76.0, 500.0)
    )

    private val breakpointRanges = arrayOf(
            arrayOf(0.0, 30.0), arrayOf(31.0, 80.0), arrayOf(81.0, 150.0), arrayOf(151.0, 600.0)
    )

    @JvmStatic
    fun calculate(avg10s: Double, t30m: Double): AqiResult {
        return computeAqiRounded(avg10s, t30m, concentrationRanges, breakpointRanges, aqiRanges)
    }

}
