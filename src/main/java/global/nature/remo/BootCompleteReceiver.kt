package global.nature.remo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Runs the JS task of BootCompleteWorker again after the device restarts.
 */
class BootCompleteReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Broadcasts with any other action queue nothing.
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
      return
    }
    // Work is queued rather than run here, since onReceive has to return quickly.
    WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(BootCompleteWorker::class.java))
  }
}
