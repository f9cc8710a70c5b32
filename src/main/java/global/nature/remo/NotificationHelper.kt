/*
 * Registers the app's notification channels and builds notifications for them. On Android 8 and
 * later, initChannels must run before notifications are posted. It creates the default channel,
 * whose id comes from string resources and which hides badges, and a low-importance, silent
 * geofencing channel. channelIds lists those same two ids, and notificationBuilder starts a
 * builder on a given channel with the app's small icon.
 */
package global.nature.remo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

import androidx.core.app.NotificationCompat

class NotificationHelper(
    val context: Context
) : ContextWrapper(context) {
    companion object {
        const val geofencingChannelId = "Geofencing"

        fun initChannels(context: Context) {
            // Channels exist only from Android 8 (API 26); on older versions nothing is created.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            val notificationService =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val defaultChannel = NotificationChannel(
                context.getString(R.string.notification_default_channel_id),
                context.getString(R.string.notification_default_channel_title),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                setShowBadge(false)
            }
            notificationService.createNotificationChannel(defaultChannel)

            val geofencingChannel = NotificationChannel(
                geofencingChannelId,
                context.getString(R.string.notification_channel_geofencing_title),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = context.getString(R.string.notification_channel_geofencing_desc)
                // Passing null as the sound removes the alert sound for geofencing notifications.
                setSound(null, null)
            }
            notificationService.createNotificationChannel(geofencingChannel)
        }

        /**
         * Returns both ids on every API level, in the order the channels are created.
         */
        fun channelIds(context: Context): List<String> {
            return listOf(
                context.getString(R.string.notification_default_channel_id),
                geofencingChannelId
            )
        }
    }

    private val TAG = "NotificationHelper"

    fun notificationBuilder(channelId: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.notification_icon)
    }
}
