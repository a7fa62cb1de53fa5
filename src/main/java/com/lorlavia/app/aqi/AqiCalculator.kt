package com.lorlavia.app.aqi

import kotlin.math.roundToInt

object AqiCalculator {

    /**
     * Each row is an inclusive [low, high] range of the combined index; the row's position is the
     * level stored in the result.
     */
    private val indexBreakpoints = arrayOf(arrayOf(1, 3), arrayOf(4, 6), arrayOf(7, 9), arrayOf(10, 10))

    private val firstConcentrationBreaks = arrayOf(
        arrayOf(0.0, 11.0), arrayOf(12.0, 23.0), arrayOf(24.0, 35.0), arrayOf(36.0, 41.0), arrayOf(42.0, 47.0), arrayOf(48.0, 53.0),
        arrayOf(54.0, 58.0), arrayOf(59.0, 64.0), arrayOf(65.0, 70.0), arrayOf(71.0, 71.0)
    )

    private val secondConcentrationBreaks = arrayOf(
        arrayOf(0.0, 16.0), arrayOf(17.0, 33.0), arrayOf(34.0, 50.0), arrayOf(51.0, 58.0), arrayOf(59.0, 66.0), arrayOf(67.0, 75.0),
        arrayOf(76.0, 83.0), arrayOf(84.0, 91.0), arrayOf(92.0, 100.0), arrayOf(101.0, 101.0)
    )

    @JvmStatic
    fun calculate(value1: Double, value2: Double): AqiResult {
        var value1 = value1
        var value2 = value2
        // Both inputs are rounded to whole numbers before lookup, so the ranges apply to its output
        // rather than the raw arguments.
        value1 = value1.roundToInt().toDouble()
        value2 = value2.roundToInt().toDouble()

        val result1 = findRange(value1, firstConcentrationBreaks)
        val result2 = findRange(value2, secondConcentrationBreaks)

        // The combined index is the worse (higher) of the two sub-indexes; for example 3 and 7
        // give 7, which lands in row [7, 9], level 2.
        var aqi = Math.max(result1, result2)
        // Falls back to the last level when the combined index lies in no range
        var level = indexBreakpoints.size - 1
        for (i in indexBreakpoints.indices) {
            val range = indexBreakpoints[i]

            if (aqi >= range[0] && aqi <= range[1]) {
                level = i
                break
            }
        }

        return AqiResult(aqi, result1, result2, level)
    }

    // Returns the 1-based position of the interval holding value, or the array size if none does
    fun findRange(value: Double, array: Array<Array<Double>>): Int {
        for (i in array.indices) {
            val interval = array[i]
            // Ranges are inclusive with whole-number gaps, so a value such as 11.5 matches nothing
            // and falls through to the array size.
            if (value >= interval[0] && value <= interval[1]) return i + 1
        }
        return array.size
    }
}
