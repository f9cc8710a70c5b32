// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (not served by any
// registry here): one chart point, with only the members this app calls.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)
