// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (not served by any
// registry here): a plain View that draws its one data set as a line with renderer.paintRender,
// inside its bounds minus the viewport offsets; x spans the entries' x range and y spans
// axisLeft.axisMinimum (bottom) to axisLeft.axisMaximum (top). No axes, labels, legend or touch.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.renderer.LineChartRenderer

class LineChart(context: Context) : View(context) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val description = Description()
    val legend = Legend()
    val renderer = LineChartRenderer()

    /** Must be set before the chart is drawn or read (as with the caller's `data.yMax`). */
    lateinit var data: LineData

    private var offsetLeft = 0f
    private var offsetTop = 0f
    private var offsetRight = 0f
    private var offsetBottom = 0f

    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        offsetLeft = left
        offsetTop = top
        offsetRight = right
        offsetBottom = bottom
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Unset data draws nothing here, where MPAndroidChart draws its no-data text; reading data
        // unset throws, where its getData() gives null.
        if (!::data.isInitialized) return
        val set = data.dataSet
        val entries = set.entries.sortedBy { it.x }
        if (entries.isEmpty()) return

        val left = offsetLeft
        val top = offsetTop
        val plotWidth = width - offsetLeft - offsetRight
        val plotHeight = height - offsetTop - offsetBottom
        if (plotWidth <= 0f || plotHeight <= 0f) return

        val xMin = entries.first().x
        val xRange = (entries.last().x - xMin).takeIf { it > 0f } ?: 1f
        val yMin = axisLeft.axisMinimum.takeUnless { it.isNaN() } ?: data.yMin
        val yMax = axisLeft.axisMaximum.takeUnless { it.isNaN() } ?: data.yMax
        val yRange = (yMax - yMin).takeIf { it > 0f } ?: 1f

        fun px(x: Float) = left + (x - xMin) / xRange * plotWidth
        fun py(y: Float) = top + (yMax - y) / yRange * plotHeight

        val path = Path()
        path.moveTo(px(entries[0].x), py(entries[0].y))
        for (i in 1 until entries.size) {
            val x0 = px(entries[i - 1].x)
            val y0 = py(entries[i - 1].y)
            val x1 = px(entries[i].x)
            val y1 = py(entries[i].y)
            if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                val midX = (x0 + x1) / 2f
                path.cubicTo(midX, y0, midX, y1, x1, y1)
            } else {
                path.lineTo(x1, y1)
            }
        }

        val paint = renderer.paintRender
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.strokeWidth = set.lineWidth
        canvas.drawPath(path, paint)
    }
}
