/*
 * Rates pm25 and pm10 against their own tables through computeAqiRounded and keeps the worse
 * sub-index. A reading in the last range returns the cap 300; e.g. pm10 100 interpolates to 51 +
 * 49 / 99 * 49 = 75.
 */
package com.lorlavia.app.aqi

object AqiPmCalculator {

    private val aqiRanges = arrayOf(
            arrayOf(0, 50), arrayOf(51, 100), arrayOf(101, 150), arrayOf(151, 200), arrayOf(201, 299), arrayOf(300, 300)
    )

    private val pm10Ranges = arrayOf(
            arrayOf(0.0, 50.0), arrayOf(51.0, 150.0), arrayOf(151.0, 250.0), arrayOf(251.0, 350.0), arrayOf(351.0, 420.0),
            arrayOf(421.0, 600.0)
    )

    private val pm25Ranges = arrayOf(
            arrayOf(0.0, 35.0), arrayOf(36.0, 75.0), arrayOf(76.0, 115.0), arrayOf(116.0, 150.0), arrayOf(151.0, 250.0),
            arrayOf(251.0, 500.0)
    )

    @JvmStatic
    fun calculate(pm25: Double, pm10: Double): AqiResult {
        return computeAqiRounded(pm25, pm10, pm25Ranges, pm10Ranges, aqiRanges)
    }

}
