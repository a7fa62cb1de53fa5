/*
 * Rates ozone through computeAqiRounded, interpolating avg1h on the first table and tha on the
 * second and reporting the worse; readings in the last range return the cap 100. E.g. avg1h 15
 * gives 25 + 24 / 9 * 5 = 38.
 */
package com.lorlavia.app.aqi

object AqiOzoneCalculator {

    private val aqiRanges = arrayOf(arrayOf(0, 24),
            arrayOf(25, 49), arrayOf(50, 74), arrayOf(75, 99), arrayOf(100, 100))

    private val concentrationRanges = arrayOf(
            arrayOf(0.0, 9.0), arrayOf(10.0, 19.0), arrayOf(20.0, 29.0), arrayOf(30.0, 59.0), arrayOf(60.0, 60.0))

    private val breakpointRanges = arrayOf(
            arrayOf(0.0, 14.0), arrayOf(15.0, 29.0), arrayOf(30.0, 49.0), arrayOf(50.0, 99.0), arrayOf(100.0, 100.0))

    @JvmStatic
    fun calculate(avg1h: Double, tha: Double): AqiResult {
        return computeAqiRounded(avg1h, tha, concentrationRanges, breakpointRanges, aqiRanges)
    }

}
