// Stand-in for MPAndroidChart's com.github.mikephil.charting.renderer.LineChartRenderer (not
// served by any registry here): only the line Paint, which the app gives a gradient shader.
package com.github.mikephil.charting.renderer

import android.graphics.Paint

/**
 * Unlike the library class, this takes no chart, animator or view-port handler.
 */
class LineChartRenderer {
    val paintRender: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
}
