@file:JvmName("ForecastElectricityWidgetConfigureActivityKt")

package global.nature.remo.widget

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import global.nature.remo.DRKouikiReserveRates

import java.io.File

private const val PREFS_NAME = "global.nature.remo.ForecastElectricityWidget"
private const val PREF_PREFIX_KEY = "appwidget_"
private const val PREF_SUFFIX_AREA_KEY = "selected_area"

fun getCacheDirPath(context: Context, area: Int): File {
    val cache: File = context.cacheDir
    // Each area gets its own subdirectory, named by its number, under the app cache directory.
    return cache.resolve("$area")
}

fun getCacheFilePath(context: Context, date: String, area: Int): File? {
    val cacheDirPath = getCacheDirPath(context, area)
    if (cacheDirPath.exists() == false) {
        try {
            // A false return from mkdir does not reach the catch, so this path can return a file
            // in a directory that was not created.
            cacheDirPath.mkdir()
            Log.d("electricityCache", "Directory created in cache path: $cacheDirPath")
        } catch (e: Exception) {
            Log.d("electricityCache", "Trying to create selected area directory failed")
            return null
        }
    }

    // There is one JSON file per date, e.g. area 3 and date "2024-01-01" give
    // cache/3/2024-01-01.json.
    return cacheDirPath.resolve("$date.json").also {
        Log.d("electricityCache", "File path in cache: $it")
    }
}

// selectedArea だけを消せばいい
fun deleteAreaElectricityForecastResponseCache(context: Context, area: Int): Boolean {
    val cacheDirPath = getCacheDirPath(context, area)
    // A missing directory counts as a successful deletion.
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
    // Returns false if no cache file path could be resolved.
    val targetDirFile = getCacheFilePath(context, date, area) ?: return false

    return try {
        val areaUsageResString = Gson().toJson(areaUsageRes)
        targetDirFile.writeText(areaUsageResString)
        true
    } catch (e: Exception) {
        Log.d("writeElectricityCache", "Trying to write electricity cache file failed: $e")
        false
    }
}

fun readElectricityForecastResponseCache(context: Context, date: String, area: Int): DRKouikiReserveRates? {
    // A missing file makes readText throw, so a cache miss returns null.
    val targetDirFile = getCacheFilePath(context, date, area) ?: return null

    return try {
        val areaUsageResString = targetDirFile.readText()
        Log.d("readElectricityCache", areaUsageResString)
        val areaUsagePerHour = Gson().fromJson(areaUsageResString, DRKouikiReserveRates::class.java)
        areaUsagePerHour
    } catch (e: Exception) {
        Log.d("readElectricityCache", "Trying to read the electricity cache file failed: $e")
        null
    }
}

fun saveSelectedAreaPref(context: Context, appWidgetId: Int, selectedArea: Int) {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    // The key joins the prefix, the widget ID and the suffix with no separator, e.g. widget 5
    // gives "appwidget_5selected_area".
    prefs.putInt(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY, selectedArea)
    prefs.apply()
}

fun loadSelectedAreaPref(context: Context, appWidgetId: Int): Int {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0)
    // エリアがロードできなければ 1 を返す
    return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY, 1)
}

fun deleteSelectedAreaPref(context: Context, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(PREFS_NAME, 0).edit()
    prefs.remove(PREF_PREFIX_KEY + appWidgetId + PREF_SUFFIX_AREA_KEY)
    prefs.apply()
}
