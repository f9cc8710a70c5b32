/*
 * Runs the headless JavaScript task BackgroundTask as a service, passing the start intent's extras
 * as its parameters with a 60 second timeout, and allows the task while the app is in the
 * foreground.
 */
package global.nature.remo

import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class BackgroundTaskService : HeadlessJsTaskService() {

    private val TAG = "BackgroundTaskService"

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        Log.d(TAG, "starting headless js")
        val extras = intent?.getExtras()
        // With no intent or no extras, null is returned and no task is configured.
        return extras?.let {
            // On Android 8.0 and later the service is moved to the foreground with a geofencing
            // notification under id 2 before the task config is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationHelper = NotificationHelper(applicationContext)
                val notification = notificationHelper.notificationBuilder(NotificationHelper.geofencingChannelId)
                    .setContentText(getString(R.string.notification_geofencing_body)).build()
                startForeground(2, notification)
            }
            val taskParam: WritableMap = Arguments.fromBundle(it)
            // Timeout in milliseconds, so 60000 is one minute.
            val taskTimeout: Long = 60000
            HeadlessJsTaskConfig("BackgroundTask", taskParam, taskTimeout, true)
        }
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        super.onHeadlessJsTaskFinish(taskId)
        Log.d(TAG, "finished headless js")
    }
}
