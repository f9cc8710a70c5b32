/*
 * Robolectric tests that start the app the way Android would and check what it sets up. They cover
 * the native modules its packages register, its notification channels, and the launcher activity
 * with its React root view. They also check that a locale change reaches JS as an event, and that
 * the listed view-binding layouts and the widget layout inflate, with the widget receiver
 * declaring its provider metadata.
 */
package global.nature.remo

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RemoteViews

import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap

import global.nature.remo.databinding.ForecastElectricityWidgetBinding
import global.nature.remo.databinding.ForecastElectricityWidgetConfigureBinding
import global.nature.remo.databinding.ForecastElectricityWidgetErrorBinding
import global.nature.remo.databinding.ListItemBinding
import global.nature.remo.databinding.ListItemCheckedBinding
import global.nature.remo.databinding.ListViewFooterButtonBinding
import global.nature.remo.databinding.ListViewSectionTitleTextViewBinding

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * setPackage restricts resolution to this app, so resolveActivity finds this app's entry
   * activity.
   */
  private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("global.nature.remo")

  @Test
  fun appStartsWithEveryModuleChannelAndTheMainScreen() {
    // Keys are the JS names as nativeModules builds them, and a missing name fails with that name
    // as the message.
    val modules = nativeModules()
    for (name in listOf("Geofencing", "SecureStorage", "AndroidActivity", "ConnectivityManager",
        "MyNativeHttpsClientModule", "CryptoModule", "IntentModule", "NatureFirebaseMessaging",
        "NatureFirebaseAnalytics", "NatureLinking", "OverrideUserInterfaceStyleModule", "LocaleModule",
        "RouteBAuthStoreModule", "Networking")) {
      assertTrue(name, modules.containsKey(name))
    }
    val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Exactly these two channels are allowed, so an extra or missing channel from
    // NotificationHelper.initChannels fails the test.
    assertEquals(setOf(app.getString(R.string.notification_default_channel_id), NotificationHelper.geofencingChannelId),
      notifications.notificationChannels.map { it.id }.toSet())

    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    val content = activity.findViewById<FrameLayout>(android.R.id.content)
    // setup() drives the activity to resumed, and by then the content's first child must be the
    // React root view.
    assertTrue(content.getChildAt(0) is ReactRootView)
  }

  @Test
  fun localeChangeOnTheMainScreenReachesJs() {
    // Clears any static instance an earlier test left, so MainActivity's null-safe call can only
    // reach a module made during this test.
    LocaleModule.instance = null
    val context = ReactApplicationContext(app)
    // Activating gives the context a CatalystInstance whose event emitter records into events.
    val events = activate(context)
    nativeModules(context)
    val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()

    val japanese = Configuration(app.resources.configuration).apply { setLocale(Locale.JAPAN) }
    controller.configurationChange(japanese)

    assertEquals("onUpdateLocale", events.single().first)
    // Locale.JAPAN gives the tag ja-JP, which must arrive under the locale key as the only event.
    assertEquals("ja-JP", (events.single().second as ReadableMap).getString("locale"))
  }

  @Test
  fun layoutsHoldTheirBoundViewsAndTheWidgetIsDeclared() {
    val inflater = LayoutInflater.from(app)
    ForecastElectricityWidgetBinding.inflate(inflater)
    ForecastElectricityWidgetErrorBinding.inflate(inflater)
    ForecastElectricityWidgetConfigureBinding.inflate(inflater)
    ListViewSectionTitleTextViewBinding.inflate(inflater)
    ListViewFooterButtonBinding.inflate(inflater)
    ListItemBinding.inflate(inflater)
    ListItemCheckedBinding.inflate(inflater)
    // RemoteViews.apply inflates the widget layout the way a home screen would, and this fails on
    // any view type RemoteViews does not allow.
    RemoteViews(app.packageName, R.layout.forecast_electricity_widget).apply(app, FrameLayout(app))

    val providers = app.packageManager.queryBroadcastReceivers(
      Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
    // single fails if no receiver, or more than one, with the widget's class name answers the
    // update broadcast.
    val widget = providers.single { it.activityInfo.name == ForecastElectricityWidget::class.java.name }
    assertTrue(widget.activityInfo.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
  }
}
