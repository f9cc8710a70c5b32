/*
 * Turns a geofencing broadcast into an intent for BackgroundTaskService and starts that service
 * from a background job. enqueueWork schedules the incoming intent under a fixed job id.
 * onHandleWork then runs buildServiceIntent, which reads the GeofencingEvent and drops it on an
 * error or on a transition other than enter or exit. Otherwise it packs the transition name and
 * the triggering geofence request ids into extras. On API 26 and up the service is started as a
 * foreground service, and below that as a plain service.
 */
package global.nature.remo

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.JobIntentService

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

class GeofencingTransitionsJobIntentService: JobIntentService() {
    companion object {
        /**
         * JobIntentService needs the same job id for every piece of work enqueued for this class,
         * so this value must stay fixed.
         */
        val JOB_ID = 573

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(
                context,
                GeofencingTransitionsJobIntentService::class.java,
                JOB_ID,
                intent
            )
        }

        fun buildServiceIntent(context: Context, intent: Intent): Intent? {
            val TAG = "Geofencing"

            val event = GeofencingEvent.fromIntent(intent)
            if (event == null) {
                return null
            }
            val geofences: List<Geofence> = event.triggeringGeofences ?: return null

            if (event.hasError()) {
                val errorMessage = when (event.errorCode) {
                    GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "geofence not available"
                    GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "too many geofences"
                    GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "too many pending intents"
                    else -> "unknown error"
                }
                Log.e(TAG, "Error: $errorMessage")
                return null
            }

            val requestIds = geofences.map {
                it.requestId
            }

            val bundle = Bundle()
            // Only enter and exit are passed on; a dwell transition, for example, is logged and
            // yields null, so onHandleWork starts nothing.
            when (event.geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    bundle.putString("transition", "ENTER")
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    bundle.putString("transition", "EXIT")
                }
                else -> {
                    Log.e(TAG, "unsupported transition")
                    return null
                }
            }

            // The extras end up as "transition" set to "ENTER" or "EXIT", plus "ids" holding the
            // request ids in event order; entering fences "home" and "office" at once gives ids
            // ["home", "office"].
            val ids: Array<String?> = requestIds.toTypedArray()
            bundle.putStringArray("ids", ids)

            return Intent(context.applicationContext, BackgroundTaskService::class.java).apply {
                putExtras(bundle)
            }
        }
    }

    private val TAG = "Geofencing"

    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "onHandleWork")

        val serviceIntent = buildServiceIntent(this, intent) ?: return

        // From API 26, services started from the background must be started as foreground
        // services, so the started service has to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(serviceIntent)
        } else {
            applicationContext.startService(serviceIntent)
        }
    }
}
