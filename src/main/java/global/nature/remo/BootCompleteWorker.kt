/*
 * Runs the headless JavaScript task BootCompleteWorker from WorkManager, converting the worker's
 * input Data into a React Native map for the task's parameters. createHeadlessJsTaskConfigParam
 * goes through the keys one by one and copies booleans, strings, doubles, ints, arrays and nested
 * bundles according to their type.
 */
package global.nature.remo

import android.content.Context
import android.os.Bundle
import androidx.work.Data
import androidx.work.WorkerParameters
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import io.github.wjaykim.rnheadlesstaskworker.HeadlessJsTaskWorker

class BootCompleteWorker(context: Context, workerParams: WorkerParameters) :
    HeadlessJsTaskWorker(context, workerParams) {

    override fun getTaskConfig(data: Data?): HeadlessJsTaskConfig? {
        // Null input data yields null, so no task is configured.
        return data?.let {
            val taskParam: WritableMap = createHeadlessJsTaskConfigParam(data)
            val taskTimeout =
                60000L // ms
            HeadlessJsTaskConfig(
                HEADLESS_TASK_KEY,
                taskParam,
                taskTimeout,
                true // defines whether or not the task is allowed in foreground
            )
        }
    }

    companion object {
        private const val HEADLESS_TASK_KEY: String = "BootCompleteWorker"
    }
}

internal fun createHeadlessJsTaskConfigParam(data: Data): WritableMap {

    val value = Arguments.createMap()

    for (key in data.keyValueMap.keys) {
        val element = data.keyValueMap.getValue(key)
        // Values of any other type, such as Long or Float, are skipped and their keys are left out
        // of the map.
        when (element) {
            is Boolean -> {
                value.putBoolean(key, element)
            }
            is String -> {
                value.putString(key, element)
            }
            is Double -> {
                value.putDouble(key, element)
            }
            is Int -> {
                value.putInt(key, element)
            }
            is Array<*> -> {
                val array = JavaOnlyArray()
                // Elements of other types are skipped, so a Long array becomes an empty array
                // while nulls are kept as nulls.
                element.map {
                    when(it){
                        null -> array.pushNull()
                        is Boolean -> array.pushBoolean(it)
                        is Double -> array.pushDouble(it)
                        is Int -> array.pushInt(it)
                        is String -> array.pushString(it)
                    }
                }
                value.putArray(key, array)
            }
            is Bundle -> {
                // A nested Bundle is turned into a hash map, rebuilt as Data and converted by a
                // recursive call, so its values follow the same type rules.
                val map = Arguments.fromBundle(element).toHashMap()
                val mapData = Data.Builder().putAll(map).build();
                val mapValue = createHeadlessJsTaskConfigParam(mapData)
                value.putMap(key, mapValue)
            }
        }

    }
    return value;
}
