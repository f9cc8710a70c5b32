/*
 * Runs the React Native headless JS task "AfterRebootTask" for an incoming intent, passing the
 * intent's extras to the JavaScript side as its data and logging when each task starts and
 * finishes.
 */
package global.nature.remo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class AfterRebootTaskService : HeadlessJsTaskService() {

    private val TAG = AfterRebootTaskService::class.java.simpleName

    /**
     * Returns null when the intent or its extras are missing, so no JS task is started.
     */
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
            Log.d(TAG, "starting after reboot task")

            val extras: Bundle? = intent?.extras
            return if (extras != null) {
                // On Android O and later, the service shows a geofencing-channel notification with
                // id 2 and runs as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForeground(
                            2,
                            NotificationHelper(applicationContext)
                                    .notificationBuilder(NotificationHelper.geofencingChannelId)
                                    .setContentText(getString(R.string.notification_geofencing_body))
                                    .build()
                    )
                }
                val map: WritableMap? = Arguments.fromBundle(extras)
                // The task may run for up to 60000 ms and is allowed to run while the app is in
                // the foreground.
                HeadlessJsTaskConfig("AfterRebootTask", map, 60000, true)
            } else {
                null
            }
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
        Log.d(TAG, "headless js task start: $taskId")
        super.onHeadlessJsTaskStart(taskId)
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        super.onHeadlessJsTaskFinish(taskId)
        Log.d(TAG, "headless js task finished: $taskId")
    }
}
