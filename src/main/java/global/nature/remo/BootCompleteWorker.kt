package global.nature.remo

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import io.github.wjaykim.rnheadlesstaskworker.HeadlessJsTaskWorker

class BootCompleteWorker(context: Context, workerParams: WorkerParameters) :
    HeadlessJsTaskWorker(context, workerParams) {

    override fun getTaskConfig(data: Data?): HeadlessJsTaskConfig? {
        return data?.let {
            // Worker input data is converted key by key into a React Native map.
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
