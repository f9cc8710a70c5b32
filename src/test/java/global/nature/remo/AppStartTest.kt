package global.nature.remo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithEveryModuleAndChannel() {
    val modules = nativeModules()
    for (name in listOf("Geofencing", "SecureStorage", "AndroidActivity", "ConnectivityManager",
        "MyNativeHttpsClientModule", "CryptoModule", "IntentModule", "NatureFirebaseMessaging",
        "NatureFirebaseAnalytics", "NatureLinking", "OverrideUserInterfaceStyleModule", "LocaleModule",
        "RouteBAuthStoreModule", "Networking")) {
      assertTrue(name, modules.containsKey(name))
    }
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals(NotificationHelper.channelIds(app).toSet(), notifications.notificationChannels.map { it.id }.toSet())

    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
    assertNotNull(activity.findViewById<android.view.View>(android.R.id.content))
  }
}
