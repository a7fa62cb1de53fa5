/*
 * Holds the breakpoint tables for a 0-500 index scale and passes them, together with both
 * readings, to computeAqiRounded, which does the lookup.
 */
package com.lorlavia.app.aqi

/**
 * Same inputs as AqiCalculator, but the index is mapped onto a 0-500 scale by
 * computeAqiRounded (AqiUtil.kt).
 */
object AqiScaleCalculator {


    /**
     * Six output bands. The two concentration tables also have six intervals each, and all three
     * arrays are passed together.
     */
    private val indexBreakpoints = arrayOf(
        arrayOf(0, 50), arrayOf(51, 100), arrayOf(101, 200), arrayOf(201, 300), arrayOf(301, 400), arrayOf(401, 500)
    )

    private val firstConcentrationBreaks = arrayOf(
        arrayOf(0.0, 12.0), arrayOf(13.0, 55.0), arrayOf(56.0, 150.0), arrayOf(151.0, 250.0), arrayOf(251.0, 350.0), arrayOf(351.0, 500.0)
    )

    private val secondConcentrationBreaks = arrayOf(
        arrayOf(0.0, 50.0), arrayOf(51.0, 150.0), arrayOf(151.0, 350.0), arrayOf(351.0, 420.0), arrayOf(421.0, 500.0), arrayOf(501.0, 600.0)
    )

    @JvmStatic
    fun calculate(value1: Double, value2: Double): AqiResult {
        return computeAqiRounded(value1, value2
            , firstConcentrationBreaks
            , secondConcentrationBreaks
            , indexBreakpoints)
    }
}
