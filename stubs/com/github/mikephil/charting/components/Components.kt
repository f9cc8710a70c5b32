// Stand-in for MPAndroidChart's com.github.mikephil.charting.components (not served by any
// registry here): the chart parts this app switches off or bounds. Only YAxis bounds affect
// drawing; the stand-in chart draws no axes, description or legend.
package com.github.mikephil.charting.components

open class ComponentBase {
    /**
     * Ignored here; MPAndroidChart skips disabled components.
     */
    var isEnabled: Boolean = true
}

class XAxis : ComponentBase()

class YAxis : ComponentBase() {
    /** NaN means "not set": the chart then uses the data's own minimum. */
    var axisMinimum: Float = Float.NaN

    /** NaN means "not set": the chart then uses the data's own maximum. */
    var axisMaximum: Float = Float.NaN
}

class Description : ComponentBase()

class Legend : ComponentBase()
