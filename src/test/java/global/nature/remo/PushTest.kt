/*
 * Drives Firebase Messaging, Analytics and the credential store module under Robolectric. Pushes
 * enter as Google Play services broadcasts, and Firebase's receiver asks to start the app's
 * messaging service; runMessagingService then builds that service and runs it by hand.
 * startFirebase runs before every test so that each one gets a fresh FirebaseApp. Notifications
 * are read from the shadow NotificationManager, and module results from awaited RecordingPromise
 * objects.
 */
package global.nature.remo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.credentials.CreateCredentialException
import android.credentials.GetCredentialException
import android.credentials.ICreateCredentialCallback
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.Bundle

import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @Before
  fun startFirebase() {
    FirebaseApp.clearInstancesForTest() // each test has a new Application, as a new process would
    // Creating the provider runs its initialisation of the default FirebaseApp for this test's
    // application.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "global.nature.remo.firebaseinitprovider")
  }

  /** Firebase hands an intent to the app's messaging service: runs the service that it starts. */
  private fun runMessagingService(send: () -> Unit) {
    send()
    var started: Intent? = null
    // Under Robolectric a service start is only recorded, so this polls until the intent appears
    // and keeps it. onStartCommand is then run with flags 0 and start id 1.
    idleUntil { shadowOf(app).nextStartedService?.also { started = it } != null }
    Robolectric.buildService(NatureFirebaseMessagingService::class.java, started).create().startCommand(0, 1)
  }

  /** A message as Google Play services broadcasts it (high priority, so the service is started). */
  private fun push(channel: String, vararg data: Pair<String, String>) = runMessagingService {
    // The gcm.notification extras carry the title, body and channel id, and each data pair is
    // added as one more extra.
    app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
      .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", "Hello")
      .putExtra("gcm.notification.body", "Hi").putExtra("gcm.notification.android_channel_id", channel)
      .apply { data.forEach { putExtra(it.first, it.second) } })
  }

  @Test
  fun notificationIsShownOnItsChannel() {
    push(NotificationHelper.geofencingChannelId)
    idleUntil { notifications.allNotifications.isNotEmpty() }
    assertEquals(NotificationHelper.geofencingChannelId, notifications.allNotifications.single().channelId)
    // An unknown channel falls back to the default channel id string resource. The notification_id
    // value becomes the notification's id, so the notification is found under 7.
    push("unknown", "notification_id" to "7")
    idleUntil { notifications.getNotification(7) != null }
    assertEquals(app.getString(R.string.notification_default_channel_id), notifications.getNotification(7)!!.channelId)
    // A notification_id that is no integer string: the notification is skipped, without a crash.
    Robolectric.buildService(NatureFirebaseMessagingService::class.java).create().get()
      .onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("notification_id", "x") }))
    // The count stays at the two notifications shown above.
    assertEquals(2, notifications.size())
  }

  @Test
  fun tokenRefreshReachesJs() {
    val context = ReactApplicationContext(app)
    // The list returned by activate collects the events sent to JS. The new token arrives through
    // Firebase's own broadcast processor as a NEW_TOKEN intent, which starts the same messaging
    // service.
    val events = activate(context)
    module<NatureFirebaseMessagingModule>(context)
    runMessagingService {
      FcmBroadcastProcessor(app).process(Intent("com.google.firebase.messaging.NEW_TOKEN")
        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("token", "t1"))
    }
    idleUntil { events.isNotEmpty() }
    assertEquals(listOf("onTokenRefresh" to "t1"), events)
  }

  @Test
  fun permissionStatusAndToken() {
    val messaging = module<NatureFirebaseMessagingModule>()
    for ((enabled, status) in listOf(true to "authorized", false to "denied")) {
      // Toggling notifications on the shadow manager switches the resolved value between
      // authorized and denied.
      notifications.setNotificationsEnabled(enabled)
      assertEquals(status, RecordingPromise().also { messaging.permissionStatus(it) }.await().value)
    }
    // Firebase Messaging asks Google Play services for the token; neither they nor its server are here.
    val token = RecordingPromise().also { messaging.getToken(it) }.await(30_000)
    // Passes only when getToken rejects with a message containing MISSING_INSTANCEID_SERVICE; the
    // error is printed if it fails.
    assertTrue(token.error.toString(), token.rejected && "MISSING_INSTANCEID_SERVICE" in token.error!!.message!!)
  }

  @Test
  fun analyticsLogsEventAndUserId() {
    val analytics = module<NatureFirebaseAnalyticsModule>()
    val logged = RecordingPromise().also { analytics.logEvent("widget_added", JavaOnlyMap.of("area", "tokyo"), it) }
    val user = RecordingPromise().also { analytics.setUserID("user-1", it) }
    // Both promises must settle and neither may be rejected.
    assertTrue(logged.await().settled && !logged.rejected && user.await().settled && !user.rejected)
  }

  @Test
  fun credentialsGoToTheCredentialManager() {
    val context = ReactApplicationContext(app)
    val store = module<RouteBAuthStoreModule>(context)
    val credential = JavaOnlyMap.of("id", "user@example.com", "password", "secret")
    // Before any Credential Manager binder is registered, saving and reading both resolve true.
    assertEquals(true, RecordingPromise().also { store.saveCredential(credential, it) }.await().value)
    assertEquals(true, RecordingPromise().also { store.getCredential(it) }.await().value)

    // The system's Credential Manager (SDK 35) as it answers with no credential provider installed.
    val noProvider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICredentialManager::class.java)) { _, m, a ->
      when (m.name) {
        "executeGetCredential" -> (a[1] as IGetCredentialCallback).onError(GetCredentialException.TYPE_NO_CREDENTIAL, "none")
        "executeCreateCredential" -> (a[1] as ICreateCredentialCallback).onError(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "none")
      }
      if (m.returnType == Boolean::class.javaPrimitiveType) true else null
    } as ICredentialManager
    ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, noProvider)
    // onHostResume gives the React context a set-up MainActivity as its current activity before
    // the calls below.
    context.onHostResume(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    val saved = RecordingPromise().also { store.saveCredential(credential, it) }.await()
    // With no create option available, the save rejects with androidx's
    // CreateCredentialNoCreateOptionException.
    assertTrue(saved.error.toString(), saved.error is CreateCredentialNoCreateOptionException)
    val read = RecordingPromise().also { store.getCredential(it) }.await().value as JavaOnlyMap
    // A failed read still resolves, with id and password both null.
    assertEquals(mapOf("id" to null, "password" to null), read.toHashMap())
  }
}
