/*
 * Draws a home-screen widget that charts today's forecast usage rates for one saved area and keeps
 * them current. An unflagged widget update, or an alarm set for just after midnight in GMT+09:00,
 * calls fetchForecastJson. It downloads the day's rates into a cache keyed by date and area, then
 * broadcasts an update flagged with notPeriodicUpdate. onReceive skips fetching for that flag, and
 * onUpdate calls updateAppWidget to redraw from the cache. updateAppWidget renders an off-screen
 * LineChart to a bitmap and places axis labels and a peak marker around it as RemoteViews, with
 * thresholds choosing colors, icons and messages.
 */
package global.nature.remo

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.Gravity
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.core.view.drawToBitmap

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.gson.GsonBuilder

import global.nature.remo.widget.deleteAreaElectricityForecastResponseCache
import global.nature.remo.widget.deleteSelectedAreaPref
import global.nature.remo.widget.getCacheFilePath
import global.nature.remo.widget.loadSelectedAreaPref
import global.nature.remo.widget.readElectricityForecastResponseCache
import global.nature.remo.widget.writeElectricityForecastResponseCache

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlin.math.sign

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ForecastElectricityWidget : AppWidgetProvider() {
  /**
   * Redraws each requested widget from cache. Below Android 12 (API 31) nothing is drawn here, and
   * updateAppWidget relies on RemoteViews.setViewLayoutMargin, which that release added.
   */
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      for (appWidgetId in appWidgetIds) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
      }
    }
  }

  override fun onEnabled(context: Context) { }

  override fun onDisabled(context: Context) { }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    for (widgetID in appWidgetIds) {
      // The area is read before its pref is deleted, because the cache delete needs that area code
      // and the pref can no longer supply it afterwards.
      val selectedAreaCode = loadSelectedAreaPref(context, widgetID)
      // clear forecast cache
      deleteAreaElectricityForecastResponseCache(context, selectedAreaCode)
      // clear selected area prefs
      deleteSelectedAreaPref(context, widgetID)
    }
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    // super.onReceive passes ACTION_APPWIDGET_UPDATE with widget IDs on to onUpdate. Each update
    // broadcast, flagged or not, therefore also redraws from cache before any fetch below starts.
    super.onReceive(context, intent)

    if (context == null || intent == null) {
      return
    }

    val appWidgetManager = AppWidgetManager.getInstance(context)
    // These are the IDs of every placed instance of this provider, not only those named in the
    // intent, and each branch below works on all of them.
    val appWidgetIds = appWidgetManager.getAppWidgetIds(
      ComponentName(context, ForecastElectricityWidget::class.java)
    )

    // A configuration change, such as rotation, re-sends an update for every widget so each is
    // redrawn with the new orientation's size choice and strings. The flag keeps that redraw from
    // starting downloads.
    if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
      val widgetUpdateIntent = Intent(
        AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, ForecastElectricityWidget::class.java
      )
      widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)

      // "notPeriodicUpdate" lets onReceive tell this broadcast apart from a periodic update
      widgetUpdateIntent.putExtra(notPeriodicUpdate, "")
      context.sendBroadcast(widgetUpdateIntent)
    } else if (intent.action.equals(ACTION_SCHEDULED_UPDATE)) {
      // Fetch forecast data on a scheduled update
      val accessToken = getAccessToken(context.applicationContext)
      val appId = createOrGetAppID(context)
      // Each widget sends its own request for its own area. Every request's callback broadcasts a
      // redraw for all widgets, so N widgets produce N redraw broadcasts.
      for (appWidgetId in appWidgetIds) {
        fetchForecastJson(context, appWidgetManager, appWidgetId, accessToken, appId)
      }
    } else if (intent.action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      && !intent.hasExtra(notPeriodicUpdate)
    ) {
      // Only an unflagged update, such as the system's periodic one, downloads. The flagged
      // broadcasts from fetchForecastJson and the configuration branch stop here, which keeps a
      // fetch from causing a redraw that fetches again.
      val accessToken = getAccessToken(context.applicationContext)
      val appId = createOrGetAppID(context)
      for (appWidgetId in appWidgetIds) {
        fetchForecastJson(context, appWidgetManager, appWidgetId, accessToken, appId)
      }
    }
  }

}

/**
 * Custom action carried by the midnight alarm; onReceive answers it with a fresh download for
 * every widget.
 */
private const val ACTION_SCHEDULED_UPDATE =
    "global.nature.remo.SCHEDULED_UPDATE"

const val notPeriodicUpdate = "notPeriodicUpdate"

// Sample hourly usage rates, one set for each forecast status.
val graphDateSetEntriesPeakCritical: List<Float> = arrayListOf(
    82.2f, 82.4f, 85.1f, 80.2f, 87.2f, 87.4f, 88.1f, 89.2f, 89.9f, 87.4f, 90.1f, 93.2f, 99.2f,
    96.4f, 97.1f, 97.2f, 98.2f, 95.1f, 93.1f, 91.2f, 90.2f, 89.3f, 87.1f, 88.2f, 90.2f
)

/**
 * The first eleven values match the critical set; from the twelfth on the values stay lower,
 * topping out at 95.2.
 */
val graphDateSetEntriesPeakWarning: List<Float> = arrayListOf(
    82.2f, 82.4f, 85.1f, 80.2f, 87.2f, 87.4f, 88.1f, 89.2f, 89.9f, 87.4f, 90.1f, 95.2f, 92.2f,
    88.4f, 91.1f, 92.2f, 90.2f, 91.1f, 92.1f, 91.2f, 90.2f, 89.3f, 87.1f, 88.2f, 90.2f
)

/**
 * Lower throughout than the other two sets, topping out at 71.2.
 */
val graphDateSetEntriesPeakStable: List<Float> = arrayListOf(
    62.2f, 63.4f, 63.1f, 64.2f, 66.2f, 68.4f, 67.1f, 68.2f, 69.9f, 70.4f, 70.1f, 71.2f, 69.2f,
    68.4f, 67.1f, 64.2f, 63.2f, 63.1f, 62.6f, 62.2f, 61.2f, 60.3f, 61.1f, 63.2f, 65.2f
)


/**
 * Schedules the next widget update shortly after midnight JST.
 */
private fun scheduleNextWidgetUpdate(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent(context, ForecastElectricityWidget::class.java)
    intent.action = ACTION_SCHEDULED_UPDATE
    // Request code 0 and the same action make this PendingIntent match on every call, so
    // AlarmManager replaces the earlier alarm instead of adding one each time a widget is redrawn.
    val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    // Builds today's midnight in GMT+09:00 with a random minute and second. If that instant has
    // already passed, as it has on any call after the first minutes of the day, it moves to the
    // next day.
    val targetCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"))
    targetCalendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)

        /**
         * Add a random 0 to 3 minute buffer.
         */
        set(Calendar.MINUTE, (0..3).random())
        set(Calendar.SECOND, (0..60).random())
        set(Calendar.MILLISECOND, 0)
    }
    if (targetCalendar.before(Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00")))) {
        targetCalendar.add(Calendar.DAY_OF_YEAR, 1)
    }

    // RTC does not wake a sleeping device. setWindow lets the system deliver the alarm anywhere in
    // the 15 minutes after the target time.
    alarmManager.setWindow(
        AlarmManager.RTC,
        targetCalendar.timeInMillis,
        AlarmManager.INTERVAL_FIFTEEN_MINUTES,
        pendingIntent
    )
}


/**
 * Downloads one widget's daily forecast for its saved area, replaces that area's cache and then
 * asks every widget to redraw. OkHttp runs the request on its own threads, so this returns before
 * any data arrives.
 */
internal fun fetchForecastJson(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    accessToken: String?,
    appId: String
) {
    val currentTimeInJST = Calendar.getInstance()

    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // The instant is the device's current time; only the formatter's zone is GMT+09:00. The date
    // string is therefore the GMT+09:00 calendar date in any device zone, e.g. 23:30 UTC formats
    // as the next day.
    sdf.timeZone = TimeZone.getTimeZone("GMT+09:00")
    val formattedDate: String = sdf.format(currentTimeInJST.time)

    // The callback reuses this area and the date above, so the cache is written under the same key
    // the request used.
    val selectedArea = loadSelectedAreaPref(context, appWidgetId)

    val url = Uri.parse("https://app-api.vendor.example/1/kouiki/daily").buildUpon()
        .appendQueryParameter("date", formattedDate)
        .appendQueryParameter("area", selectedArea.toString())
        .build()

    val requestBuilder = Request.Builder()
        .url(url.toString())
        .addHeader("X-Client-Type", "android_widget_electricity_forecast")
        .addHeader("x-app-id", appId)

    // Without an access token the request carries only the client type and app ID headers.
    accessToken?.let {
        requestBuilder.addHeader("Authorization", "Bearer $it")
    }

    val request = requestBuilder.build()
    val client = OkHttpClient()

    val thisWidget =
        ComponentName(context, ForecastElectricityWidget::class.java)
    // Read once before the call; both callback paths send their redraw broadcast to this list.
    val allWidgetIds =
        AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)

    client.newCall(request).enqueue(object : Callback {
        // A network failure still broadcasts a flagged redraw, so each widget shows whatever cache
        // it has, or the error layout when none exists.
        override fun onFailure(call: Call, e: IOException) {
            val updateIntent = Intent(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                null, context, ForecastElectricityWidget::class.java
            )
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
            updateIntent.putExtra(notPeriodicUpdate, "")
            context.sendBroadcast(updateIntent)
        }

        override fun onResponse(call: Call, response: Response) {
            // string() reads the whole body into memory, and Gson maps that JSON onto
            // DRKouikiReserveRates.
            val jsonString = response.body?.string()
            val result =
                GsonBuilder().create().fromJson(jsonString, DRKouikiReserveRates::class.java)

            // The area's previous cache is removed before the new response is stored under today's
            // date.
            deleteAreaElectricityForecastResponseCache(context, selectedArea)
            writeElectricityForecastResponseCache(context, result!!, formattedDate, selectedArea)

            val updateIntent = Intent(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                null, context, ForecastElectricityWidget::class.java
            )
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
            updateIntent.putExtra(notPeriodicUpdate, "")
            context.sendBroadcast(updateIntent)
        }
    })
}

/**
 * Redraws one widget from today's cached forecast: the error layout when the cache file is absent,
 * otherwise the full chart layout. It also re-arms the midnight alarm on every call.
 */
internal fun updateAppWidget(
    context: Context, appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    val uri = Uri.parse("https://app-api.vendor.example/widget/electricity/forecast")
    val openIntent = Intent(Intent.ACTION_VIEW, uri)
    // Using the widget ID as request code gives each widget a distinct PendingIntent; a tap opens
    // the forecast URI with ACTION_VIEW.
    val pendingIntent = PendingIntent.getActivity(context, appWidgetId, openIntent, PendingIntent.FLAG_IMMUTABLE)

    scheduleNextWidgetUpdate(context)

    val selectedArea: Int = loadSelectedAreaPref(context, appWidgetId)

    val currentTimeInJST = Calendar.getInstance()

    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    sdf.timeZone = TimeZone.getTimeZone("GMT+09:00")
    // Formatted the same way as in fetchForecastJson; any difference would make the cache lookup
    // miss what the fetch wrote.
    val formattedDate: String = sdf.format(currentTimeInJST.time)

    val cachePath = getCacheFilePath(context, formattedDate, selectedArea)

    // A null path is not equal to false, so it falls to the else branch, where a null cache read
    // returns without touching the widget.
    if (cachePath?.exists() == false) {
        val views = RemoteViews(
            context.packageName,
            R.layout.forecast_electricity_widget_error
        )
        views.setOnClickPendingIntent(R.id.widget_relative_layout, pendingIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    } else {
        val forecastJsonObject =
            readElectricityForecastResponseCache(context, formattedDate, selectedArea)
                ?: return

        val originalRates = forecastJsonObject.dr_kouiki_reserve_rates
        // The mapped rates are then thinned to indices 0, 2, 4 and so on, e.g. five rates [a, b,
        // c, d, e] become [a, c, e]. Every later step, including the peak index and message
        // positions, works on the thinned list.
        val originalUsageRates = originalRates.map { it.kouiki_usage_rate }

        // Keep every other value.
        val dataSetForDisplay = originalUsageRates.filterIndexed { index, _ ->
            index % 2 == 0
        }

        // This chart is never attached to a window; it exists only to be laid out by hand and
        // drawn into a bitmap.
        val lineChart = LineChart(context)

        // Area codes 1 to 10 map to named areas, and any other code shows the Tokyo name.
        val selectedAreaText: String = when (selectedArea) {
            1 -> context.getString(R.string.widget_area_hokkaido)
            2 -> context.getString(R.string.widget_area_tohoku)
            3 -> context.getString(R.string.widget_area_tokyo)
            4 -> context.getString(R.string.widget_area_chubu)
            5 -> context.getString(R.string.widget_area_hokuriku)
            6 -> context.getString(R.string.widget_area_kansai)
            7 -> context.getString(R.string.widget_area_chugoku)
            8 -> context.getString(R.string.widget_area_shikoku)
            9 -> context.getString(R.string.widget_area_kyushu)
            10 -> context.getString(R.string.widget_area_okinawa)
            else -> context.getString(R.string.widget_area_tokyo)
        }

        // The option sizes are in dp.
        val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        val resources = context.resources
        val configuration = resources.configuration
        val orientation = configuration.orientation

        val screenDensityScale = context.resources.displayMetrics.density
        // Portrait takes the widget's max height and min width, landscape its min height and max
        // width.
        val appWidgetHeight = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight
        } else {
            minHeight
        }
        val appWidgetWidth = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            minWidth
        } else {
            maxWidth
        }
        val graphImageViewTopSpace = 85
        // Converted with the display density and truncated, e.g. 85 dp at density 2.75 is 233.75,
        // so 233 px.
        val graphImageViewTopSpaceInPx = (graphImageViewTopSpace * screenDensityScale).toInt()
        val appWidgetHeightInPx = (appWidgetHeight * screenDensityScale).toInt()
        val appWidgetWidthInPx = (appWidgetWidth * screenDensityScale).toInt()

        // Negative sizes stop here, before any view is built.
        if (appWidgetHeightInPx < 0 || appWidgetWidthInPx < 0) {
            return
        }

        val views = RemoteViews(
            context.packageName,
            R.layout.forecast_electricity_widget,
        )
        views.setOnClickPendingIntent(R.id.widget_relative_layout, pendingIntent)
        // Blanks the not-configured text in the chart layout.
        views.setTextViewText(R.id.widget_not_configured_yet_text_view, "")

        setForecastStatus(context, views, dataSetForDisplay)
        setForecastMessage(context, views, dataSetForDisplay)
        setForecastArea(context, views, selectedAreaText)
        // configureLineChartData sets the data read by the gradient, axis labels and peak marker.
        // setLineChartLayout must run before the gradient, which reads lineChart.height, and
        // before drawToBitmap, which throws on a view that has not been laid out.
        configureLineChart(lineChart)
        configureLineChartData(dataSetForDisplay, lineChart, screenDensityScale)
        setLineChartLayout(lineChart, appWidgetWidthInPx, appWidgetHeightInPx, graphImageViewTopSpaceInPx)
        setLineChartLinearGradient(context, lineChart)
        setLineChartImageView(views, lineChart)
        setXAxis(context, views, appWidgetWidth)
        // The labels and the peak marker use the same rounded bounds given to the chart axis, so
        // they line up with the drawn curve.
        setYAxis(
            views,
            getYAxisMin(lineChart.data.yMin),
            getYAxisMax(lineChart.data.yMax)
        )
        // Sizes here stay in dp, unlike the pixel sizes used for the bitmap, because the peak
        // margins are set with COMPLEX_UNIT_DIP.
        setPeakMarker(
            context,
            views,
            dataSetForDisplay,
            getYAxisMin(lineChart.data.yMin),
            getYAxisMax(lineChart.data.yMax),
            appWidgetWidth,
            appWidgetHeight,
            graphImageViewTopSpace
        )

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}

/**
 * max() throws NoSuchElementException on an empty list, so an empty rate list ends the redraw
 * here. Label text, label color and icon all come from the peak value.
 */
private fun setForecastStatus(context: Context, views: RemoteViews, dataSetForDisplay: List<Float>) {
    val maxValue = dataSetForDisplay.max()
    views.setTextViewText(R.id.widget_status_text_view, context.getString(getForecastStatusText(maxValue)))
    if (maxValue > ElectricityUsageThreshold.ThresholdCritical.thresholdValue) {
        views.setTextColor(
            R.id.widget_status_text_view,
            ContextCompat.getColor(context, R.color.forecast_critical_color)
        )
    } else if (maxValue > ElectricityUsageThreshold.ThresholdWarning.thresholdValue) {
        views.setTextColor(
            R.id.widget_status_text_view,
            ContextCompat.getColor(context, R.color.forecast_warning_color)
        )
    } else {
        views.setTextColor(
            R.id.widget_status_text_view,
            ContextCompat.getColor(context, R.color.forecast_stable_color)
        )
    }
    views.setImageViewResource(R.id.widget_status_image_view, getForecastStatusIcon(maxValue))
}

private fun setForecastMessage(
    context: Context,
    views: RemoteViews,
    dataSetForDisplay: List<Float>
) {
    val maxValue = dataSetForDisplay.max()

    views.setTextViewText(
        R.id.widget_message_text_view,
        getForecastMessageText(context, dataSetForDisplay, maxValue)
    )
    // Above the critical or warning threshold the message gets a rounded colored background, and
    // left gravity in a Japanese locale. The stable case clears the background by passing resource
    // 0.
    if (maxValue > ElectricityUsageThreshold.ThresholdCritical.thresholdValue) {
        views.setTextColor(
            R.id.widget_message_text_view,
            ContextCompat.getColor(context, R.color.white)
        )
        views.setInt(
            R.id.widget_message_text_view,
            "setBackgroundResource",
            R.drawable.background_rounded_critical
        )

        if (isLocaleJapanese(context)) {
            views.setInt(R.id.widget_message_text_view, "setGravity", Gravity.LEFT)
        }
    } else if (maxValue > ElectricityUsageThreshold.ThresholdWarning.thresholdValue) {
        views.setTextColor(
            R.id.widget_message_text_view,
            ContextCompat.getColor(context, R.color.brand_nature_blue)
        )
        views.setInt(
            R.id.widget_message_text_view,
            "setBackgroundResource",
            R.drawable.background_rounded_warning
        )

        if (isLocaleJapanese(context)) {
            views.setInt(R.id.widget_message_text_view, "setGravity", Gravity.LEFT)
        }
    } else {
        views.setTextColor(
            R.id.widget_message_text_view,
            ContextCompat.getColor(context, R.color.forecast_message_text_color)
        )
        views.setInt(R.id.widget_message_text_view, "setBackgroundResource", 0)
    }
}

private fun setForecastArea(context: Context, views: RemoteViews, selectedArea: String) {
    views.setTextViewText(
        R.id.widget_area_text_view,
        getSelectedAreaTextFormatted(context, selectedArea)
    )
}

/**
 * The chart takes the full widget width and the height left under the top space, e.g. 600 px tall
 * with 233 px reserved gives a 367 px chart.
 */
private fun setLineChartLayout(
    lineChart: LineChart,
    appWidgetWidthInPx: Int,
    appWidgetHeightInPx: Int,
    graphImageViewTopSpaceInPx: Int
) {
    lineChart.layout(
        0,
        0,
        appWidgetWidthInPx,
        appWidgetHeightInPx - graphImageViewTopSpaceInPx
    )
}

private fun setLineChartLinearGradient(context: Context, lineChart: LineChart) {
    // Step 1: Load the default shader/paint description.
    val paintRender = lineChart.renderer.paintRender
    // The chart's pixel height, available only after setLineChartLayout.
    val shaderHeight = lineChart.height
    val criticalColor = ContextCompat.getColor(context, R.color.forecast_critical_color)
    val warningColor = ContextCompat.getColor(context, R.color.forecast_warning_color)
    val stableColor = ContextCompat.getColor(context, R.color.forecast_stable_color)
    val yAxisMin = getYAxisMin(lineChart.data.yMin)
    val yAxisMax = getYAxisMax(lineChart.data.yMax)

    // Step 2: Define a custom shader/paint description.
    val customShaderColors = IntArray(0)
    val customShaderPositions = FloatArray(0)
    // Gradient positions are fractions measured from the chart top, so a threshold maps to 1 minus
    // its share of the axis range. For example, a threshold of 90 on an 80–100 axis gives 1 -
    // 10/20 = 0.5.
    val yAxisThresholdValueRatioCritical = (1.0 - ((ElectricityUsageThreshold.ThresholdCritical.thresholdValue - yAxisMin) / (yAxisMax - yAxisMin))).toFloat()
    val yAxisThresholdValueRatioWarning = (1.0 - ((ElectricityUsageThreshold.ThresholdWarning.thresholdValue - yAxisMin) / (yAxisMax - yAxisMin))).toFloat()

    // Handle cases where not all thresholds are exceeded.
    val (modifiedColors, modifiedPositions) = if (lineChart.data.yMax >= ElectricityUsageThreshold.ThresholdCritical.thresholdValue) {
        // Critical runs from the top to the critical line, then blends into warning over the next
        // 0.075 of the height. Warning holds down to the warning line, blends again and stays
        // stable to the bottom. Each color listed at two positions forms a solid band.
        Pair(
            customShaderColors + criticalColor + criticalColor + warningColor + warningColor + stableColor + stableColor,
            customShaderPositions + 0f + yAxisThresholdValueRatioCritical + (yAxisThresholdValueRatioCritical + 0.075f) + yAxisThresholdValueRatioWarning + (yAxisThresholdValueRatioWarning + 0.075f) + 1f
        )
    } else if (lineChart.data.yMax >= ElectricityUsageThreshold.ThresholdWarning.thresholdValue) {
        Pair(
            customShaderColors + warningColor + warningColor + stableColor + stableColor,
            customShaderPositions + 0f + yAxisThresholdValueRatioWarning + (yAxisThresholdValueRatioWarning + 0.075f) + 1f
        )
    } else {
        // When no threshold is reached the line takes one stable color.
        Pair(
            customShaderColors + stableColor + stableColor,
            customShaderPositions + 0f + 1f
        )
    }

    // Step 3: Apply the custom shader description to the default shader description.
    paintRender.shader = LinearGradient(
        0f,
        0f,
        0f,
        shaderHeight.toFloat(),
        modifiedColors,
        modifiedPositions,
        Shader.TileMode.CLAMP
    )
}

private fun setLineChartImageView(views: RemoteViews, lineChart: LineChart) {
    // Draw LineChart into a Bitmap and set it as the source for the widget's layout ImageView.
    val bitmap = lineChart.drawToBitmap(Bitmap.Config.ARGB_8888)
    // ARGB_8888 uses 4 bytes per pixel, so a 687 × 367 chart is about 1 MB.
    views.setImageViewBitmap(R.id.widget_chart_image_view, bitmap)
}

private fun setPeakMarker(
    context: Context,
    remoteViews: RemoteViews,
    data: List<Float>,
    yAxisMin: Float,
    yAxisMax: Float,
    appWidgetWidthInDp: Int,
    appWidgetHeightInDp: Int,
    graphImageViewTopSpaceInDp: Int
) {
    // The width is split into 24 equal slots, and a point's x is its index times the slot width,
    // e.g. 240 dp gives 10 dp per slot.
    val itemFrameWidthInDp = appWidgetWidthInDp / 24f
    // The peak's share of the axis range sets its height; the y position counts down from the
    // chart top. For example, a 200 dp widget with 85 dp top space has a 115 dp chart, and a ratio
    // of 0.6 puts the peak 115 - 69 = 46 dp below that top.
    val maxValueRatio = ((data.max() - yAxisMin) / (yAxisMax - yAxisMin))
    val peakMarkerYPositionInDp =
        (appWidgetHeightInDp - graphImageViewTopSpaceInDp - (maxValueRatio * (appWidgetHeightInDp - graphImageViewTopSpaceInDp)))

    setPeakMarkerImageView(remoteViews, data, itemFrameWidthInDp, peakMarkerYPositionInDp, graphImageViewTopSpaceInDp)
    setPeakMarkerText(context, remoteViews, data, itemFrameWidthInDp, peakMarkerYPositionInDp, graphImageViewTopSpaceInDp)
}

private fun setPeakMarkerImageView(
    remoteViews: RemoteViews,
    data: List<Float>,
    itemFrameWidthInDp: Float,
    peakMarkerYPositionInDp: Float,
    imageViewTopSpaceInDp: Int
) {
    val peakMarkerImageSizeInDp = 20f
    val xOffset = -1 * peakMarkerImageSizeInDp / 2
    val yOffset = -1 * peakMarkerImageSizeInDp / 2

    // Margin type 0 is the left margin and 1 is the top (RemoteViews.MARGIN_LEFT and MARGIN_TOP).
    // Subtracting half the 20 dp image centers it on the point, e.g. index 5 with 10 dp slots
    // gives 50 - 10 = 40 dp.
    remoteViews.setViewLayoutMargin(
        R.id.widget_peak_image_view,
        0,
        itemFrameWidthInDp * getMaxValueIndex(data) + xOffset,
        COMPLEX_UNIT_DIP
    )
    remoteViews.setViewLayoutMargin(
        R.id.widget_peak_image_view,
        1,
        peakMarkerYPositionInDp + imageViewTopSpaceInDp + yOffset,
        COMPLEX_UNIT_DIP
    )

    // Icon color follows the same thresholds as the status and message colors.
    if (data.max() > ElectricityUsageThreshold.ThresholdCritical.thresholdValue) {
        // halfmoon: the peak is the last point, on the right edge of the graph.
        if (getMaxValueIndex(data) == (data.size - 1)) {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_critical_half
            )
        } else {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_critical
            )
        }
    } else if (data.max() > ElectricityUsageThreshold.ThresholdWarning.thresholdValue) {
        // halfmoon: the peak is the last point, on the right edge of the graph.
        if (getMaxValueIndex(data) == (data.size - 1)) {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_warning_half
            )
        } else {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_warning
            )
        }
    } else {
        // halfmoon: the peak is the last point, on the right edge of the graph.
        if (getMaxValueIndex(data) == (data.size - 1)) {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_stable_half
            )
        } else {
            remoteViews.setInt(
                R.id.widget_peak_image_view,
                "setImageResource",
                R.drawable.ic_peak_marker_stable
            )
        }
    }
}

private fun setPeakMarkerText(
    context: Context,
    remoteViews: RemoteViews,
    data: List<Float>,
    itemFrameWidthInDp: Float,
    peakMarkerYPositionInDp: Float,
    imageViewTopSpaceInDp: Int
) {
    val peakText = context.getString(R.string.widget_peak)

    // toInt truncates, so a peak of 97.9 shows as 97%.
    remoteViews.setTextViewText(
        R.id.widget_peak_text_view,
        "$peakText ${data.max().toInt()}%"
    )
    // 60 dp is the width the label is taken to occupy; setPeakMarkerTextMarginLeft uses it to
    // center or edge-align the text.
    remoteViews.setViewLayoutMargin(
        R.id.widget_peak_text_view,
        0,
        setPeakMarkerTextMarginLeft(itemFrameWidthInDp, getMaxValueIndex(data), 60f),
        COMPLEX_UNIT_DIP
    )
    // Places the text 25 dp above the peak point, measured from the top of the widget.
    remoteViews.setViewLayoutMargin(
        R.id.widget_peak_text_view,
        1,
        imageViewTopSpaceInDp + (peakMarkerYPositionInDp - 20f) - 5,
        COMPLEX_UNIT_DIP
    )

    if (data.max() > ElectricityUsageThreshold.ThresholdCritical.thresholdValue) {
        remoteViews.setTextColor(
            R.id.widget_peak_text_view,
            ContextCompat.getColor(context, R.color.forecast_critical_color)
        )
    } else if (data.max() > ElectricityUsageThreshold.ThresholdWarning.thresholdValue) {
        remoteViews.setTextColor(
            R.id.widget_peak_text_view,
            ContextCompat.getColor(context, R.color.forecast_warning_color)
        )
    } else {
        remoteViews.setTextColor(
            R.id.widget_peak_text_view,
            ContextCompat.getColor(context, R.color.forecast_stable_color)
        )
    }
}

private fun setXAxis(
    context: Context,
    remoteViews: RemoteViews,
    appWidgetWidthInDp: Int
) {
    val nHours = 3
    val itemFrameWidthInDp = appWidgetWidthInDp / 24f

    // nHours until 22 step 3 yields 3, 6, 9, 12, 15, 18 and 21, one label for each.
    for (nthHour in nHours until 24 - (nHours - 1) step nHours) {
        val resIdentifierString = "widget_x_axis_${nthHour}_hours_text"
        // Views are looked up by built name, e.g. widget_x_axis_6_hours_text; getIdentifier
        // returns 0 when no such ID exists.
        val widgetTextViewId = context.resources.getIdentifier(
            resIdentifierString,
            "id",
            context.packageName
        )

        remoteViews.setTextViewText(widgetTextViewId, nthHour.toString())
        // Each left margin is three slots less 10 dp, e.g. 30 - 10 = 20 dp with 10 dp slots; the
        // 3-hour label subtracts only 5 dp.
        if (nthHour == 3) {
            remoteViews.setViewLayoutMargin(
                widgetTextViewId,
                0,
                3 * itemFrameWidthInDp - 5,
                COMPLEX_UNIT_DIP
            )
        } else {
            remoteViews.setViewLayoutMargin(
                widgetTextViewId,
                0,
                3 * itemFrameWidthInDp - 10,
                COMPLEX_UNIT_DIP
            )
        }
    }
}

private fun setYAxis(
    remoteViews: RemoteViews,
    yAxisMin: Float,
    yAxisMax: Float
) {
    // The top label shows the rounded upper bound, and the view named for the minimum shows the
    // midpoint, e.g. bounds 80 and 100 give 100% and 90%.
    remoteViews.setTextViewText(R.id.widget_y_axis_max_text, "${yAxisMax.toInt()}%")
    remoteViews.setTextViewText(
        R.id.widget_y_axis_min_text,
        "${getYAxisMiddle(yAxisMin, yAxisMax).toInt()}%"
    )
}

private fun getForecastStatusText(peakValue: Float): Int {
    // Thresholds are tested from critical down, so a value at or above both gets the critical
    // string.
    return when {
        peakValue >= ElectricityUsageThreshold.ThresholdCritical.thresholdValue -> {
            R.string.widget_status_critical
        }
        peakValue >= ElectricityUsageThreshold.ThresholdWarning.thresholdValue -> {
            R.string.widget_status_warning
        }
        else -> {
            R.string.widget_status_stable
        }
    }
}

private fun getForecastStatusIcon(peakValue: Float): Int {
    // Uses the same >= cut-offs as getForecastStatusText and returns the matching drawable.
    return when {
        peakValue >= ElectricityUsageThreshold.ThresholdCritical.thresholdValue -> {
            R.drawable.ic_status_critical
        }
        peakValue >= ElectricityUsageThreshold.ThresholdWarning.thresholdValue -> {
            R.drawable.ic_status_warning
        }
        else -> {
            R.drawable.ic_status_stable
        }
    }
}

private fun getForecastMessageText(context: Context, data: List<Float>, maxValue: Float): String {
    // For a warning or critical peak the message is formatted with a start position, a separator
    // string and an end position. Both positions come from the helpers, using the threshold that
    // chose the branch.
    return when {
        maxValue >= ElectricityUsageThreshold.ThresholdCritical.thresholdValue -> {
            context.getString(
                R.string.widget_message_critical,
                getFirstIndexInThresholdBeforeMaxValueIndex(
                    data,
                    thresholdValue = ElectricityUsageThreshold.ThresholdCritical.thresholdValue
                ),
                context.getString(R.string.widget_hour_separator),
                getLastIndexInThresholdAfterMaxValueIndex(
                    data,
                    thresholdValue = ElectricityUsageThreshold.ThresholdCritical.thresholdValue
                )
            )
        }
        maxValue >= ElectricityUsageThreshold.ThresholdWarning.thresholdValue -> {
            context.getString(
                R.string.widget_message_warning,
                getFirstIndexInThresholdBeforeMaxValueIndex(
                    data,
                    thresholdValue = ElectricityUsageThreshold.ThresholdWarning.thresholdValue
                ),
                context.getString(R.string.widget_hour_separator),
                getLastIndexInThresholdAfterMaxValueIndex(
                    data,
                    thresholdValue = ElectricityUsageThreshold.ThresholdWarning.thresholdValue
                )
            )
        }
        else -> {
            context.getString(R.string.widget_message_stable)
        }
    }
}

private fun isLocaleJapanese(context: Context): Boolean {
    // Only the first locale in the user's list is checked; getLocales needs API 24.
    return context.resources.configuration.getLocales()[0].language == "ja"
}

private fun getSelectedAreaTextFormatted(context: Context, selectedArea: String): String {
    val areaText = context.getString(R.string.widget_area)
    // Configuration.locales exists from API 24; older releases read the deprecated locale field.
    val countryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        context.resources.configuration.locales[0].country
    } else {
        @Suppress("DEPRECATION")
        context.resources.configuration.locale.country
    }

    // Country, not language, decides spacing: for JP the area name and suffix are joined directly,
    // otherwise a space separates them.
    return if (countryCode == "JP") {
        "$selectedArea$areaText"
    } else {
        "$selectedArea $areaText"
    }
}

private fun getGraphDataSetEntries(data: List<Float>): ArrayList<Entry> {
    val entries = arrayListOf<Entry>()
    // x is the list position, so the chart's x range runs from 0 to size - 1.
    data.forEachIndexed { x, value ->
        entries.add(Entry(x.toFloat(), value))
    }
    return entries
}

private fun getMaxValueIndex(data: List<Float>): Int {
    var index = 0
    // Strict > keeps the first of equal maxima, e.g. [1, 5, 5] gives 1; an empty list gives 0.
    for (i in data.indices) {
        if (data[i] > data[index]) index = i
    }
    return index
}

/**
 * Gets the first index that is left of data.max()'s index AND has a value
 * above the threshold set by thresholdValue.
 */
private fun getFirstIndexInThresholdBeforeMaxValueIndex(data: List<Float>, thresholdValue: Float): Int {
    val firstIndexInThresholdBefore = mutableListOf<Int>()
    val maxValueIndex = getMaxValueIndex(data)

    // Indices at or above the threshold are collected until the peak index itself is added. The
    // smallest collected index is returned, or 0 when none was collected.
    for (i in data.indices) {
        if (data[i] >= thresholdValue) {
            firstIndexInThresholdBefore.add(i)
            if (i == maxValueIndex) break
        } else {
            if (i <= data[i]) firstIndexInThresholdBefore.clear()
            else continue
        }
    }

    return if (firstIndexInThresholdBefore.isNotEmpty()) {
        firstIndexInThresholdBefore.min()
    } else {
        0
    }
}

/**
 * Gets the first index that is right of data.max()'s index AND has a value
 * below the threshold set by [thresholdValue].
 */
private fun getLastIndexInThresholdAfterMaxValueIndex(data: List<Float>, thresholdValue: Float): Int {
    val lastIndexInThresholdAfter = mutableListOf<Int>()
    val maxValueIndex = getMaxValueIndex(data)
    lastIndexInThresholdAfter.add(maxValueIndex)

    // The scan starts from the peak index and adds each later index while values stay at or above
    // the threshold, stopping at the first value below. It returns one past the last such index,
    // e.g. threshold 90 and [80, 92, 95, 91, 85] give peak 2, add 3, stop at 4 and return 4.
    for (i in data.indices) {
        if ((i > maxValueIndex) && (data[i] >= thresholdValue)) {
            lastIndexInThresholdAfter.add(i)
        } else if ((i > maxValueIndex) && (data[i] <= thresholdValue)) {
            break
        }
    }

    return lastIndexInThresholdAfter.max() + 1
}

private fun configureLineChart(lineChart: LineChart) {
    // Zero viewport offsets make the plot fill the whole view, so positions match the slot and
    // ratio math used for the overlays. The built-in axes, description and legend are off because
    // the labels are separate RemoteViews text views.
    lineChart.setViewPortOffsets(0f, 0f, 0f, 0f)
    lineChart.xAxis.isEnabled = false
    lineChart.axisLeft.isEnabled = false
    lineChart.axisRight.isEnabled = false
    lineChart.description.isEnabled = false
    lineChart.legend.isEnabled = false
}

private fun configureLineChartData(data: List<Float>, lineChart: LineChart, screenDensityScale: Float) {
    val dataSet = LineDataSet(getGraphDataSetEntries(data), null)
    dataSet.run {
        mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        // 2 dp expressed in pixels, because the chart is drawn off-screen at pixel size.
        lineWidth = 2f * screenDensityScale
        setDrawValues(false)
        setDrawCircles(false)
    }
    lineChart.data = LineData(dataSet)

    // Bounds are rounded outward to multiples of 10, the same values the label and marker code
    // recomputes from the data extremes.
    lineChart.axisLeft.axisMaximum =
        getYAxisMax(data.max())

    lineChart.axisLeft.axisMinimum =
        getYAxisMin(data.min())

    lineChart.invalidate()
}

/**
 * Returns the lower bound of the y-axis by using modulo 10 to find the remainder of dataSetMinY.
 * Because subtracting this remainder from dataSetMinY always produces a lower value, this essentially
 * "rounds down" dataSetMinY to the closest multiple of 10 <= dataSetMinY.
 */
private fun getYAxisMin(dataSetMinY: Float): Float {
    val intervalOfYAxisValues = 10f
    var remainder = dataSetMinY % intervalOfYAxisValues
    // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted up by 10 and the
    // result still rounds downward. For example, 87.4 gives 7.4 and then 80, while -3 gives -3,
    // then 7, then -10.
    remainder = when {
        remainder == 0f -> remainder
        remainder.sign == intervalOfYAxisValues.sign -> remainder
        else -> remainder + intervalOfYAxisValues
    }
    return (dataSetMinY - remainder)
}

/**
 * Returns the upper bound of the y-axis by using modulo 10 to find the remainder of dataSetMaxY.
 * "rounds up" dataSetMaxY to the closest multiple of 10 >= dataSetMaxY.
 */
private fun getYAxisMax(dataSetMaxY: Float): Float {
    val intervalOfYAxisValues = 10f
    var remainder = dataSetMaxY % intervalOfYAxisValues
    remainder = when {
        remainder == 0f -> remainder
        remainder.sign == intervalOfYAxisValues.sign -> remainder
        else -> remainder + intervalOfYAxisValues
    }
    // Adds the distance up to the next multiple of 10, e.g. 93.2 gives 3.2, then 6.8, then 100; an
    // exact multiple such as 90 stays 90.
    if (remainder != 0f) {
        remainder = intervalOfYAxisValues - remainder
    }
    return (dataSetMaxY + remainder)
}

private fun getYAxisMiddle(yAxisMin: Float, yAxisMax: Float): Float {
    return (yAxisMax + yAxisMin) / 2
}

/**
 * Left margin of the peak text; shifted near the chart edges so the text stays inside the widget.
 */
private fun setPeakMarkerTextMarginLeft(
    itemFrameWidthInDp: Float,
    maxValueIndex: Int,
    peakMarkerTextWidthInDp: Float
): Float {
    // Inner indices center the text on the point, e.g. 10 dp slots, index 5 and width 60 give 50 -
    // 30 = 20 dp. Near either edge, when a slot is narrower than half the text, the text is
    // shifted inward instead.
    return when (maxValueIndex) {
        23 -> {
            when {
                itemFrameWidthInDp >= (peakMarkerTextWidthInDp / 2f) -> {
                    itemFrameWidthInDp * maxValueIndex - (peakMarkerTextWidthInDp / 2f)
                }
                else -> {
                    // With 10 dp slots, index 23 gives 230 - 50 = 180 dp, so the 60 dp text ends
                    // at 240 dp, the full 24-slot width.
                    itemFrameWidthInDp * maxValueIndex - (peakMarkerTextWidthInDp - itemFrameWidthInDp)
                }
            }
        }
        // Right-aligns the text at the 24-slot width.
        24 -> {
            (itemFrameWidthInDp * maxValueIndex) - peakMarkerTextWidthInDp
        }
        // With 10 dp slots, index 22 in the narrow case gives 220 - 45 = 175 dp.
        22 -> {
            when {
                itemFrameWidthInDp >= (peakMarkerTextWidthInDp / 2f) -> {
                    itemFrameWidthInDp * maxValueIndex - (peakMarkerTextWidthInDp / 2f)
                }
                else -> {
                    (itemFrameWidthInDp * maxValueIndex) -
                            (peakMarkerTextWidthInDp - (itemFrameWidthInDp + (itemFrameWidthInDp / 2f)))
                }
            }
        }
        // With 10 dp slots, index 2 in the narrow case starts the text at 20 - 15 = 5 dp.
        2 -> {
            when {
                itemFrameWidthInDp >= (peakMarkerTextWidthInDp / 2f) -> {
                    (itemFrameWidthInDp * maxValueIndex) - (peakMarkerTextWidthInDp / 2f)
                }
                else -> {
                    (itemFrameWidthInDp * maxValueIndex) -
                            (itemFrameWidthInDp + (itemFrameWidthInDp / 2f))
                }
            }
        }
        // With narrow slots, index 1 starts the text at 0 dp, the left edge.
        1 -> {
            when {
                itemFrameWidthInDp >= (peakMarkerTextWidthInDp / 2f) -> {
                    (itemFrameWidthInDp * maxValueIndex) - (peakMarkerTextWidthInDp / 2f)
                }
                else -> {
                    (itemFrameWidthInDp * maxValueIndex) - (itemFrameWidthInDp)
                }
            }
        }
        // The first point gets half a slot of margin whatever the text width.
        0 -> {
            itemFrameWidthInDp / 2f
        }
        else -> {
            (itemFrameWidthInDp * maxValueIndex) - (peakMarkerTextWidthInDp / 2f)
        }
    }
}
