/*
 * Handles Firebase messaging callbacks. A new token is forwarded to JS as "onTokenRefresh" through
 * SharedContext. A message with a notification payload is shown as a local notification that opens
 * MainActivity; data-only messages produce nothing here. The channel falls back to the default
 * channel id when the message names none, or names one that NotificationHelper.channelIds does not
 * list.
 */
package global.nature.remo

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NatureFirebaseMessagingService: FirebaseMessagingService() {
    private val TAG = "NatureFirebaseMessagingService"

    override fun onNewToken(token: String) {
        NatureFirebaseMessagingModule.SharedContext.emitEvent("onTokenRefresh", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Show the received notification payload as a local notification.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")

            val channelId = it.channelId
                ?: getString(R.string.notification_default_channel_id)

            // For example, a message naming channel "promo" when only the default channel is
            // listed is posted on the default channel.
            val usedChannelId = if (NotificationHelper.channelIds(this).contains(channelId)) {
                channelId
            } else {
                getString(R.string.notification_default_channel_id)
            }

            val intent = Intent(this, MainActivity::class.java)

            // With request code 0 and the same target, every notification shares one
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required on
            // API 31 and later.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val builder = NotificationCompat.Builder(this, usedChannelId)
                .setSmallIcon(R.drawable.ic_in_app_notification_icon)
                .setContentTitle(it.title ?: getString(R.string.app_name))
                .setContentText(it.body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // A random id across the whole Int range keeps notifications from replacing each
            // other. It is held as a string so that the data value below can take its place.
            var notificationId = (Int.MIN_VALUE..Int.MAX_VALUE).random().toString()

            if (remoteMessage.data.isNotEmpty()) {
                // A notification_id in the data overrides the random id; two messages with id "42"
                // show as one notification, because the second replaces the first.
                remoteMessage.data["notification_id"]?.let {
                    notificationId = it
                }
            }

            val notificationManager = NotificationManagerCompat.from(applicationContext)
            // A notification_id that is not an integer string skips the notification.
            notificationManager.notify(notificationId.toIntOrNull() ?: return@let, builder.build())
        }
    }
}
