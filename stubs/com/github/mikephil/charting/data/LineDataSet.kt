// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineDataSet (not served by any
// registry here): the points of one line plus the drawing options this app sets.
package com.github.mikephil.charting.data

class LineDataSet(entries: List<Entry>, val label: String?) {
    enum class Mode { LINEAR, HORIZONTAL_BEZIER }

    /**
     * Copied here; MPAndroidChart keeps the caller's list.
     */
    val entries: List<Entry> = entries.toList()
    var mode: Mode = Mode.LINEAR
    var lineWidth: Float = 1f
    var isDrawValuesEnabled: Boolean = true
        private set
    var isDrawCirclesEnabled: Boolean = true
        private set

    /** Kept for the caller; this stand-in never draws value labels. */
    fun setDrawValues(enabled: Boolean) { isDrawValuesEnabled = enabled }

    /** Kept for the caller; this stand-in never draws point circles. */
    fun setDrawCircles(enabled: Boolean) { isDrawCirclesEnabled = enabled }
}
