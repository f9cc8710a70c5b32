/*
 * Runs the setup screen shown when an electricity forecast app widget is placed, and defines
 * top-level cache and preference helpers. The activity reads the widget id from its launch intent,
 * fills the list with ten regional areas and preselects the area stored for that widget. On
 * confirm, it saves the checked position, calls fetchForecastJson for the widget and returns
 * RESULT_OK. Cached forecasts are JSON files at cacheDir/<area>/<date>.json, and the chosen area
 * is kept per widget id in a private preferences file.
 */
@file:JvmName("ForecastElectricityWidgetConfigureActivityKt")

package global.nature.remo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView

import com.google.gson.Gson

import global.nature.remo.DRKouikiReserveRates
import global.nature.remo.R
import global.nature.remo.createOrGetAppID
import global.nature.remo.fetchForecastJson
import global.nature.remo.getAccessToken

import java.io.File

/**
 * The configuration screen for the [ForecastElectricityWidget] AppWidget.
 */
class ForecastElectricityWidgetConfigureActivity : Activity(), AdapterView.OnItemClickListener {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch intent carries a widget id; in that case
     * onCreate finishes early.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set the view layout resource to use.
        setContentView(R.layout.forecast_electricity_widget_configure)

        // Find the widget id from the intent.
        setResult(RESULT_CANCELED)
        // The canceled result set just above stays in force if the user backs out, so the host
        // drops the widget; only the confirm button replaces it with RESULT_OK.
        intent?.extras?.let {
            appWidgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // The header is added before the adapter is set, so ListView positions count it: 0 is the
        // title row and 1 the first area. The stored position is checked last, so it overrides the
        // default check made in configureAreaListView.
        findViewById<ListView>(R.id.widget_config_area_list_view).apply {
            // ListViewにヘッダーとフッターをセットする.
            val titleTextView = layoutInflater.inflate(R.layout.list_view_section_title_text_view, this, false)
            val confirmButton = layoutInflater.inflate(R.layout.list_view_footer_button, this, false)

            // ListViewにタイトル・ボタンのヘッダーとしてセット
            addHeaderView(titleTextView)
            addFooterView(confirmButton)

            // Bind Values
            handleSetupWidget(appWidgetId, this)

            // デフォルトで選択済みとさせる
            setItemChecked(loadSelectedAreaPref(this@ForecastElectricityWidgetConfigureActivity, appWidgetId), true)
        }
    }

    private fun handleSetupWidget(appWidgetId: Int, areaListView: ListView) {
        configureAreaListView(areaListView)
        configureConfirmButton(appWidgetId, areaListView)
    }

    private fun configureAreaListView(areaListView: ListView) {
        val areaList = listOf(
            resources.getString(R.string.widget_area_hokkaido),
            resources.getString(R.string.widget_area_tohoku),
            resources.getString(R.string.widget_area_tokyo),
            resources.getString(R.string.widget_area_chubu),
            resources.getString(R.string.widget_area_hokuriku),
            resources.getString(R.string.widget_area_kansai),
            resources.getString(R.string.widget_area_chugoku),
            resources.getString(R.string.widget_area_shikoku),
            resources.getString(R.string.widget_area_kyushu),
            resources.getString(R.string.widget_area_okinawa)
        )
        // Each area name gets the localized area suffix appended, in the same order as areaList.
        val initialList = setListViewFromAreaList(areaList)

        areaListView.apply {
            adapter = CustomArrayAdapter(
                applicationContext,
                R.layout.list_item_checked,
                initialList
            )
            onItemClickListener = this@ForecastElectricityWidgetConfigureActivity
            setItemChecked(0, true)
        }
    }

    private fun configureConfirmButton(appWidgetId: Int, areaListView: ListView) {
        findViewById<Button>(R.id.widget_config_confirm_button).setOnClickListener {
            val context: Context = this@ForecastElectricityWidgetConfigureActivity
            // checkedItemPosition counts the header row, so the saved value is a ListView
            // position, the same form that loadSelectedAreaPref hands back to setItemChecked.
            val selectedAreaIndex: Int = areaListView.checkedItemPosition
            saveSelectedAreaPref(context, appWidgetId, selectedAreaIndex)

            // choose here instance of AppWidgetManager class
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The token and app id are fetched on each confirm and passed, with the widget id, to
            // fetchForecastJson.
            val accessToken = getAccessToken(applicationContext)
            val appID = createOrGetAppID(context)

            fetchForecastJson(
                context,
                appWidgetManager,
                appWidgetId,
                accessToken,
                appID
            )

            // Make sure we pass back the original appWidgetId
            val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The OK result carries the widget id the host passed in, as the app widget
            // configuration contract expects.
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }

    // 地域リストからリストビューに設定するリスト（選択肢のリスト）を作成
    private fun setListViewFromAreaList(areaList: List<String>): ArrayList<String> {
        val list: ArrayList<String> = ArrayList()

        for (i in areaList.indices) {
            list.add(
                getSelectedAreaTextFormatted(areaList[i]))
        }
        return list
    }

    private fun getSelectedAreaTextFormatted(selectedArea: String): String {
        val areaText = resources.getString(R.string.widget_area)
        val configuration: Configuration = resources.configuration
        // Locale lists exist from API 24 (N); older releases offer only configuration.locale, so
        // both paths read the primary locale's country.
        val countryCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0].country
        }
        else {
            configuration.locale.country
        }
        // With area "A" and suffix "B", a JP device shows "AB" and any other country shows "A B".
        return if (countryCode == "JP") (selectedArea + areaText) else (selectedArea + " " + areaText)
    }

    /**
     * The selection is read from checkedItemPosition on confirm rather than tracked here.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // クリック時は何もしない
    }
}

/**
 * Keys are PREF_PREFIX_KEY + widget id + PREF_SUFFIX_AREA_KEY, so widget 42 uses
 * "appwidget_42selected_area".
 */
private const val PREFS_NAME = "global.nature.remo.ForecastElectricityWidget"
private const val PREF_PREFIX_KEY = "appwidget_"
private const val PREF_SUFFIX_AREA_KEY = "selected_area"

fun getCacheDirPath(context: Context, area: Int): File {
    val cache: File = context.cacheDir
    // Area 3 resolves to <cacheDir>/3; this function does not create the directory.
    return cache.resolve("$area")
}

fun getCacheFilePath(context: Context, date: String, area: Int): File? {
    val cacheDirPath = getCacheDirPath(context, area)
    // Creates the area directory on first use; if creation throws, null tells callers to skip
    // caching. The returned file, such as <cacheDir>/3/<date>.json, may not exist yet.
    if (cacheDirPath.exists() == false) {
        try {
            cacheDirPath.mkdir()
            Log.d("electricityCache", "Directory created in cache path: $cacheDirPath")
        } catch (e: Exception) {
            Log.d("electricityCache", "Trying to create selected area directory failed")
            return null
        }
    }

    return cacheDirPath.resolve("$date.json").also {
        Log.d("electricityCache", "File path in cache: $it")
    }
}

// selectedArea だけを消せばいい
fun deleteAreaElectricityForecastResponseCache(context: Context, area: Int): Boolean {
    val cacheDirPath = getCacheDirPath(context, area)
    // An absent directory counts as success, since there is nothing to delete. Otherwise
    // deleteRecursively reports false if any entry remains, and a thrown exception also gives
    // false.
    return if (cacheDirPath.exists() == false) {
        Log.d("electricityCache", "ElectricityForecastResponseCache directory for the selected area does not exist")
        true
    } else {
        try {
            val deleted = cacheDirPath.deleteRecursively()
            Log.d("electricityCache", "ElectricityForecastResponseCache directory removed: $deleted")
            deleted
        } catch (e: Exception) {
            Log.d("electricityCache", "Trying to remove selected area directory failed: $e")
            false
        }
    }
}

fun writeElectricityForecastResponseCache(context: Context, areaUsageRes: DRKouikiReserveRates, date: String, area: Int): Boolean {
    val targetDirFile = getCacheFilePath(context, date, area) ?: return false

    return try {
        val areaUsageResString = Gson().toJson(areaUsageRes)
        // writeText replaces any earlier file for the same date and area.
        targetDirFile.writeText(areaUsageResString)
        true
    } catch (e: Exception) {
        Log.d("writeElectricityCache", "Trying to write electricity cache file failed: $e")
        false
    }
}

fun readElectricityForecastResponseCache(context: Context, date: String, area: Int): DRKouikiReserveRates? {
    val targetDirFile = getCacheFilePath(context, date, area) ?: return null

    return try {
        // A missing file makes readText throw, so an uncached date returns null, as does JSON that
        // Gson cannot parse.
        val areaUsageResString = targetDirFile.readText()
        Log.d("readElectricityCache", areaUsageResString)
        Gson().fromJson(areaUsageResString, DRKouikiReserveRates::class.java)
    } catch (e: Exception) {
        Log.d("readElectricityCache", "Trying to read the electricity cache file failed: $e")
        null
    }
}

fun saveSelectedAreaPref(context: Context, appWidgetId: Int, selectedArea: Int) {
    // Mode 0 is MODE_PRIVATE. apply stores the value in memory at once and writes the file in the
    // background.
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    prefs.putInt(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY, selectedArea)
    prefs.apply()
}

fun loadSelectedAreaPref(context: Context, appWidgetId: Int): Int {
    // The default 1 is the ListView position of the first area, because position 0 is the header
    // row.
    val prefs = context.getSharedPreferences(PREFS_NAME, 0)
    // エリアがロードできなければ 1 を返す
    return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY, 1)
}

fun deleteSelectedAreaPref(context: Context, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    // Removes only this widget's area key; cache files are kept per area, not per widget, so they
    // stay.
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY)
    prefs.apply()
}
