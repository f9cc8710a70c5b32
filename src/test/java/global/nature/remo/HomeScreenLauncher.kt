package global.nature.remo

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part only, for the README's start command (not a test: surefire's default includes
 * skip it): Android's launcher starts the app, a home screen adds the widget for Tokyo while the
 * vendor stand-in serves a day; prints what the widget shows and saves it as target/widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class HomeScreenLauncher {
  @Test
  fun run() {
    Robolectric.buildActivity(MainActivity::class.java,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)).setup()
    val host = AppWidgetHost(app, 1024)
    // Fixes the next allocated id at 1.
    shadowOf(host).setAppWidgetIdToAllocate(1)
    val id = host.allocateAppWidgetId()
    vendorApi(forecastDay(File("target/standin/day.json"), mapOf(3 to criticalDay))).use { server ->
      placeWidget(id, 3)
      // Waits until the widget shows a status, and throws after the default 10 s.
      idleUntil { widgetText(id, R.id.widget_status_text_view).orEmpty().isNotEmpty() }
      println("vendor stand-in got: " + server.requests.map { it.uri() })
    }
    // getIdentifier returns 0 for a name the app doesn't define.
    fun shown(name: String) = widgetText(id, app.resources.getIdentifier(name, "id", app.packageName))
    println("area:    " + shown("widget_area_text_view"))
    println("status:  " + shown("widget_status_text_view"))
    println("message: " + shown("widget_message_text_view"))
    // 3..21 step 3 gives seven labels: 3, 6, 9, 12, 15, 18, 21.
    println("x axis:  " + (3..21 step 3).map { shown("widget_x_axis_${it}_hours_text") })
    println("y axis:  " + listOf(shown("widget_y_axis_max_text"), shown("widget_y_axis_min_text")))
    println("peak:    " + shown("widget_peak_text_view"))

    // Portrait size as the home screen bound it: min width by max height.
    val density = app.resources.displayMetrics.density
    // At xhdpi the density is 2.0, so the bitmap is 500 × 460 px.
    val (width, height) = (250 * density).toInt() to (230 * density).toInt()
    val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // Real pixels are drawn only under the NATIVE graphics mode set on the class.
    view.draw(Canvas(bitmap))
    // PNG is lossless, so the quality of 100 is ignored.
    File("target/widget.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("saved:   target/widget.png")
  }
}
