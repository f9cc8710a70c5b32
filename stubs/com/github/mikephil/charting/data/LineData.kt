// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (not served by any
// registry here): holds one data set and works out its y range.
package com.github.mikephil.charting.data

class LineData(val dataSet: LineDataSet) {
    /** Smallest y of the data set's entries (0 when there are none). */
    val yMin: Float get() = dataSet.entries.minOfOrNull { it.y } ?: 0f

    /** Largest y of the data set's entries (0 when there are none). */
    val yMax: Float get() = dataSet.entries.maxOfOrNull { it.y } ?: 0f
}
