/*
 * Receives geofence transition broadcasts from the PendingIntent that GeofencingModule registers
 * and passes each to GeofencingTransitionsJobIntentService. On Android 12 and later it starts a
 * foreground service and holds a wake lock; earlier releases enqueue job work.
 */
package global.nature.remo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.HeadlessJsTaskService

class GeofencingBroadcastReceiver : BroadcastReceiver() {

  private val TAG = "GeofencingBroadcastReceiver"

  override fun onReceive(context: Context?, intent: Intent?) {
    Log.d(TAG, "GeofencingBroadcastReceiver onReceive")
    if (context == null || intent == null) {
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // A null service intent starts nothing.
      GeofencingTransitionsJobIntentService.buildServiceIntent(context, intent)?.also {
        Log.d(TAG, "Run on Android12 or greater device")
        context.applicationContext.startForegroundService(it)

        // Keep the device awake for the headless JS task
        HeadlessJsTaskService.acquireWakeLockNow(context)
      }
    } else {
      GeofencingTransitionsJobIntentService.enqueueWork(context, intent)
    }
  }

}
