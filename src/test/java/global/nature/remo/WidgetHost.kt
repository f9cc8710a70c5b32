// The widget's hosts for WidgetTest and HomeScreenLauncher: the home screen and the vendor stand-in.
package global.nature.remo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.core.os.bundleOf

import com.google.gson.Gson

import global.nature.remo.standin.VendorApiServer
import global.nature.remo.widget.ForecastElectricityWidgetConfigureActivity

import java.io.File
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Taken in Asia/Tokyo, not the JVM's zone, so it matches the date in the widget's request near
 * midnight.
 */
val jstToday: String get() = LocalDate.now(ZoneId.of("Asia/Tokyo")).toString()

/** A day for the vendor stand-in: 48 half-hour rows per area, from 24 hourly usage rates (%). */
fun forecastDay(file: File, days: Map<Int, List<Float>>, date: String = jstToday): File = file.apply {
  val rows = days.flatMap { (area, hourly) ->
    (0 until 48).map { block ->
      val rate = hourly[block / 2]
      val supply = 50_000f
      // Supply is fixed, so rate 99 gives demand 49500, reserve 500 and reserve rate 500 / 49500 ×
      // 100 ≈ 1.01.
      val demand = supply * rate / 100
      // Blocks are numbered 1–48; block 3 is "01:30:00".
      Area(block + 1, area, "%s %02d:%02d:00".format(date, block / 2, block % 2 * 30),
        demand, supply, supply - demand, (supply - demand) / demand * 100, rate, demand, supply, supply - demand)
    }
  }
  // writeText replaces the file, so a later call changes the day the server serves.
  parentFile.mkdirs()
  writeText(Gson().toJson(DRKouikiReserveRates(rows.toMutableList())))
}

/** The stand-in on port 443 with the build's key store (the run maps app-api.vendor.example to 127.0.0.1). */
fun vendorApi(data: File) =
  VendorApiServer(443, data.toPath(), Path.of("target/standin/standin.p12"), "changeit".toCharArray())

/**
 * Peaks at 99 (12:00); stableDay peaks at 71 (11:00).
 */
val criticalDay = listOf(84f, 83f, 83f, 84f, 85f, 86f, 87f, 88f, 89f, 91f, 93f, 97f,
  99f, 98f, 97f, 95f, 93f, 91f, 90f, 89f, 88f, 87f, 86f, 85f)
val stableDay = listOf(62f, 63f, 63f, 64f, 66f, 68f, 67f, 68f, 70f, 70f, 70f, 71f,
  69f, 68f, 67f, 64f, 63f, 63f, 62f, 62f, 61f, 60f, 61f, 63f)

/** The home screen's part: bind a widget id with its size, open the configure activity, pick the area, confirm. */
fun placeWidget(id: Int, area: Int): ForecastElectricityWidgetConfigureActivity {
  val manager = AppWidgetManager.getInstance(app)
  // WidgetTest expects the chart 250 wide in portrait and 320 in landscape, the min and max widths
  // given here.
  manager.bindAppWidgetIdIfAllowed(id, ComponentName(app, ForecastElectricityWidget::class.java), bundleOf(
    AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to 250, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH to 320,
    AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT to 180, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to 230))
  val activity = openWidgetConfigure(id)
  val list = activity.findViewById<ListView>(R.id.widget_config_area_list_view)
  // The area is used as the list position; WidgetTest reads it back as checkedItemPosition.
  shadowOf(list).performItemClick(area)
  activity.findViewById<Button>(R.id.widget_config_confirm_button).performClick()
  return activity
}

fun openWidgetConfigure(id: Int): ForecastElectricityWidgetConfigureActivity = Robolectric.buildActivity(
  ForecastElectricityWidgetConfigureActivity::class.java,
  Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(EXTRA_APPWIDGET_ID, id)).setup().get()

/**
 * Null when the widget has no view or the view has no such id.
 */
fun widgetText(id: Int, view: Int): String? =
  shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.findViewById<TextView>(view)?.text?.toString()
