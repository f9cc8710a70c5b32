/*
 * Tests the electricity forecast widget end to end under Robolectric. serve writes a day of
 * forecast JSON and starts a VendorApiServer on it, placeWidget binds and configures a widget, and
 * idleUntil waits for the rendered status. Assertions read the views through the shadow
 * AppWidgetManager and count the requests the server recorded, which shows whether a redraw
 * fetched or used cached data.
 */
package global.nature.remo

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.facebook.react.bridge.JavaOnlyMap

import global.nature.remo.standin.VendorApiServer
import global.nature.remo.widget.loadSelectedAreaPref

import java.io.File
import java.time.LocalDate
import java.time.ZoneId

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  /**
   * Gives each test a fresh folder; rewriting day.json inside it changes what the server returns
   * on its next request.
   */
  @get:Rule val tmp = TemporaryFolder()
  private lateinit var server: VendorApiServer
  private val data get() = File(tmp.root, "day.json")
  private val manager get() = AppWidgetManager.getInstance(app)

  /**
   * Tests that never call serve leave server uninitialised, so closing is skipped for them.
   */
  @After fun stop() { if (::server.isInitialized) server.close() }

  private fun serve(days: Map<Int, List<Float>>) { server = vendorApi(forecastDay(data, days)) }
  private fun view(id: Int) = shadowOf(manager).getViewFor(id)
  private fun status(id: Int) = widgetText(id, R.id.widget_status_text_view)
  // As AppWidgetService sends them: updates carry the ids, a deletion its one id.
  private fun send(action: String, id: Int) = app.sendBroadcast(Intent(action).setClass(app, ForecastElectricityWidget::class.java)
    .apply { if (action == AppWidgetManager.ACTION_APPWIDGET_DELETED) putExtra(EXTRA_APPWIDGET_ID, id) else putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(id)) })
  /**
   * Flattens each status, message and peak view into text and colour, then adds the area and
   * y-axis labels and the status icon's resource id. The result is one list that is compared as a
   * whole.
   */
  private fun shown(id: Int) = listOf(R.id.widget_status_text_view, R.id.widget_message_text_view, R.id.widget_peak_text_view)
    .flatMap { listOf(widgetText(id, it), view(id).findViewById<TextView>(it).currentTextColor) } +
    listOf(R.id.widget_area_text_view, R.id.widget_y_axis_max_text, R.id.widget_y_axis_min_text).map { widgetText(id, it) } +
    shadowOf(view(id).findViewById<ImageView>(R.id.widget_status_image_view).drawable).createdFromResId

  @Test
  fun configuringAnAreaSavesItAndFetchesItWithTheStoredTokenAndAppId() {
    serve(mapOf(3 to criticalDay))
    module<SecureStorageModule>().setItem("persist:auth", """{"accessToken":"\"tok\""}""",
      JavaOnlyMap.of("sharedPreferencesName", "global.nature.Remo", "keyStoreAlias", "key"), RecordingPromise())
    val activity = placeWidget(7, 3)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
    // Once the status reads Critical, the single recorded request shows the date, the area, the
    // bearer token from secure storage, the app id and the client type.
    idleUntil { status(7) == "Critical" }
    val request = server.requests.single()
    assertEquals("/1/kouiki/daily?date=$jstToday&area=3", request.uri().toString())
    assertEquals("Bearer tok", request.headers().getFirst("Authorization"))
    assertEquals(createOrGetAppID(app), request.headers().getFirst("x-app-id"))
    assertEquals("android_widget_electricity_forecast", request.headers().getFirst("X-Client-Type"))
    // Reopening the configure activity for widget 7 checks position 3, the saved area.
    assertEquals(3, openWidgetConfigure(7).findViewById<ListView>(R.id.widget_config_area_list_view).checkedItemPosition)
  }

  @Test
  fun aCriticalAndAStableDayDrawTheirStatusMessageAndColours() {
    serve(mapOf(3 to criticalDay, 9 to stableDay))
    placeWidget(1, 3)
    idleUntil { status(1) == "Critical" }
    placeWidget(2, 9)
    // Each widget waits for its own status before the next widget is placed.
    idleUntil { status(2) == "Stable" }
    val critical = app.getColor(R.color.forecast_critical_color)
    val stable = app.getColor(R.color.forecast_stable_color)
    // The critical day peaks at 99%, with y labels 100% and 90%. Its hourly rates from 11:00 to
    // 15:00 are 97, 99, 98, 97 and 95, matching the message. The stable day peaks at 71%, with
    // labels 80% and 70%.
    assertEquals(listOf("Critical", critical, "Supply is very tight 11:00 – 15:00", app.getColor(R.color.white),
      "Peak 99%", critical, "Tokyo Area", "100%", "90%", R.drawable.ic_status_critical), shown(1))
    assertEquals(listOf("Stable", stable, "Supply is stable all day", app.getColor(R.color.forecast_message_text_color),
      "Peak 71%", stable, "Kyushu Area", "80%", "70%", R.drawable.ic_status_stable), shown(2))
    // X-axis labels 3, 6 up to 21 are found by resource name, with one view per label.
    assertEquals((3..21 step 3).map { "$it" }, (3..21 step 3).map {
      widgetText(1, app.resources.getIdentifier("widget_x_axis_${it}_hours_text", "id", app.packageName)) })
  }

  @Test
  fun withNoCachedDataForTodayTheWidgetShowsTheErrorLayout() {
    manager.bindAppWidgetIdIfAllowed(4, ComponentName(app, ForecastElectricityWidget::class.java))
    send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 4)
    // Nothing serves the vendor's host: the fetch fails and its redraw finds no cache either.
    idleUntil { shadowOf(app).broadcastIntents.any { it.hasExtra(notPeriodicUpdate) } }
    shadowOf(Looper.getMainLooper()).idle()
    // The error layout's root is a TextView, so the whole view is cast.
    assertEquals(app.getString(R.string.widget_error), (view(4) as TextView).text.toString())
  }

  @Test
  fun aConfigurationChangeRedrawsWithoutFetchingAndThePeriodicUpdateFetches() {
    serve(mapOf(3 to criticalDay))
    placeWidget(5, 3)
    idleUntil { status(5) == "Critical" }
    val chart = { (view(5).findViewById<ImageView>(R.id.widget_chart_image_view).drawable as BitmapDrawable).bitmap.width }
    // The chart bitmap is 250 wide, the minimum width placeWidget gives. After the switch to land
    // it becomes 320, the maximum width.
    assertEquals(250, chart())
    // Switching day.json to stable before the redraw tells a fetch apart from a cache read: the
    // status stays Critical and the request count stays at 1.
    forecastDay(data, mapOf(3 to stableDay))
    RuntimeEnvironment.setQualifiers("land")
    app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
    idleUntil { chart() == 320 }
    // The sleep and the extra idle give any late fetch time to reach the server before requests
    // are counted.
    Thread.sleep(500)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, server.requests.size)
    assertEquals("Critical", status(5))
    // An explicit update broadcast fetches again, so the stable data shows and the count rises to
    // 2.
    send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 5)
    idleUntil { status(5) == "Stable" }
    assertEquals(2, server.requests.size)
  }

  @Test
  fun deletingAWidgetClearsItsCacheAndArea() {
    serve(mapOf(3 to criticalDay))
    placeWidget(8, 3)
    idleUntil { status(8) == "Critical" }
    // The cache is kept as area/JST date.json under cacheDir.
    assertTrue(File(app.cacheDir, "3/$jstToday.json").exists())
    send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 8)
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(File(app.cacheDir, "3").exists())
    // After deletion, the widget's saved area reads back as 1, not 3.
    assertEquals(1, loadSelectedAreaPref(app, 8))
  }

  @Test
  fun drawingSchedulesTheNextUpdateJustAfterTheComingMidnightJst() {
    serve(mapOf(3 to criticalDay))
    placeWidget(6, 3)
    idleUntil { status(6) == "Critical" }
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    val tokyo = ZoneId.of("Asia/Tokyo")
    // The next JST midnight in epoch milliseconds; the single alarm must fall within four minutes
    // after it.
    val midnight = LocalDate.now(tokyo).plusDays(1).atStartOfDay(tokyo).toInstant().toEpochMilli()
    val alarm = alarms.scheduledAlarms.single()
    assertTrue(alarm.triggerAtTime in midnight..midnight + 4 * 60_000)
    forecastDay(data, mapOf(3 to stableDay))
    // Firing the alarm fetches again, and day.json now holds the stable day, so a second request
    // is recorded.
    alarms.fireAlarm(alarm)
    idleUntil { status(6) == "Stable" }
    assertEquals(2, server.requests.size)
  }
}
