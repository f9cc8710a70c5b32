package global.nature.remo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import global.nature.remo.widget.deleteAreaElectricityForecastResponseCache
import global.nature.remo.widget.deleteSelectedAreaPref
import global.nature.remo.widget.loadSelectedAreaPref

class ForecastElectricityWidget : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    // Widget content is only drawn here on Android 12 and above; on older versions an update
    // request leaves the widget as it is.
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
      // The area code must be read before the pref is deleted below, or the matching forecast
      // cache could not be found.
      val selectedAreaCode = loadSelectedAreaPref(context, widgetID)
      // clear forecast cache
      deleteAreaElectricityForecastResponseCache(context, selectedAreaCode)
      // clear selected area prefs
      deleteSelectedAreaPref(context, widgetID)
    }
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    // The base class runs first, so it dispatches onUpdate and onDeleted before the custom
    // handling below.
    super.onReceive(context, intent)

    if (context == null || intent == null) {
      return
    }

    val appWidgetManager = AppWidgetManager.getInstance(context)
    // Every placed instance of this widget is refreshed, not just the ids carried by the intent.
    val appWidgetIds = appWidgetManager.getAppWidgetIds(
      ComponentName(context, ForecastElectricityWidget::class.java)
    )

    if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
      // A configuration change only re-renders from existing data through onUpdate; the marker
      // extra keeps that rebroadcast from also triggering a network fetch.
      val widgetUpdateIntent = Intent(
        AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, ForecastElectricityWidget::class.java
      )
      widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)

      // "notPeriodicUpdate" lets onReceive tell this broadcast apart from a periodic update
      widgetUpdateIntent.putExtra("notPeriodicUpdate", "")
      context.sendBroadcast(widgetUpdateIntent)
    } else if (intent.action.equals("global.nature.remo.SCHEDULED_UPDATE")) {
      // Fetch forecast data on a scheduled update
      val accessToken = getAccessToken(context.applicationContext)
      // The token and app id are read once and shared by every widget fetch in the loop.
      val appId = createOrGetAppID(context)
      for (appWidgetId in appWidgetIds) {
        fetchForecastJson(context, appWidgetManager, appWidgetId, accessToken, appId)
      }
    } else if (intent.action.equals("android.appwidget.action.APPWIDGET_UPDATE")
      && !intent.hasExtra("notPeriodicUpdate")
    ) {
      val accessToken = getAccessToken(context.applicationContext)
      val appId = createOrGetAppID(context)
      for (appWidgetId in appWidgetIds) {
        fetchForecastJson(context, appWidgetManager, appWidgetId, accessToken, appId)
      }
    }
  }

}
