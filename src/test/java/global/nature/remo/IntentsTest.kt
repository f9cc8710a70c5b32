/*
 * Checks under Robolectric that modules which start other activities build the promised intent, or
 * reject when they cannot. Each call hands a RecordingPromise to a module method and awaits it.
 * started() then takes the next recorded activity start, which is null when nothing was launched.
 */
package global.nature.remo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper

import androidx.appcompat.app.AppCompatDelegate

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentsTest {
  /**
   * Returns the promise only after await, so rejected and value describe the finished call.
   */
  private fun call(f: (Promise) -> Unit) = RecordingPromise().also(f).await()
  /**
   * nextStartedActivity removes the intent it returns, so each call yields the following start.
   */
  private fun started() = shadowOf(app).nextStartedActivity

  @Test
  fun sendIntentPutsStringAndArrayExtrasAndRejectsOthers() {
    val m = module<IntentModule>()
    val extras = JavaOnlyMap.of("s", "text", "list", JavaOnlyArray.of("a", "b"))
    assertFalse(call { m.sendIntent("app.TEST", extras, "app://x", Intent.FLAG_ACTIVITY_NEW_TASK, it) }.rejected)
    val i = started()
    assertEquals("app.TEST", i.action)
    assertEquals(Uri.parse("app://x"), i.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.flags)
    assertEquals("text", i.getStringExtra("s"))
    assertArrayEquals(arrayOf("a", "b"), i.getStringArrayExtra("list"))

    // A Double extra is neither a string nor a string array, so the whole call rejects and nothing
    // starts.
    assertTrue(call { m.sendIntent("app.TEST", JavaOnlyMap.of("n", 1.0), null, null, it) }.rejected)
    assertNull(started())
  }

  @Test
  fun launchesOtherAppsOnlyWhenTheyResolve() {
    val m = module<IntentModule>()
    val other = ComponentName("com.other", "com.other.Main")
    // With checkActivities(true), starting an intent that no registered activity resolves fails.
    // Both launches therefore reject until the component and its filter are added.
    shadowOf(app).checkActivities(true)
    assertTrue(call { m.launchOtherApplication(other.packageName, other.className, it) }.rejected)
    assertTrue(call { m.launchOtherApplicationWithScheme("other://open", it) }.rejected)

    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(other)
    // An implicit VIEW intent resolves only through a filter that has CATEGORY_DEFAULT and the
    // matching scheme.
    pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("other")
    })
    assertFalse(call { m.launchOtherApplication(other.packageName, other.className, it) }.rejected)
    assertEquals(other, started().component)
    assertFalse(call { m.launchOtherApplicationWithScheme("other://open", it) }.rejected)
    val i = started()
    assertEquals(Intent.ACTION_VIEW to Uri.parse("other://open"), i.action to i.data)
    assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun openMailerStartsTheMailApp() {
    assertFalse(call { module<ActivityModule>().openMailer(it) }.rejected)
    val i = started()
    assertEquals(Intent.ACTION_MAIN, i.action)
    assertTrue(i.hasCategory(Intent.CATEGORY_APP_EMAIL))
    assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun alexaLinkNeedsANewEnoughAlexaApp() {
    val l = module<NatureLinking>()
    val url = "https://alexa.amazon.com/spa/skill-account-linking-consent"
    fun install(version: Long) = shadowOf(app.packageManager).installPackage(
      PackageInfo().apply { packageName = "com.amazon.dee.app"; longVersionCode = version })
    // With the package absent, and again at version 866607211, the call rejects; 866607212 opens
    // the link, so the accepted minimum lies between the two.
    assertTrue(call { l.openAlexaURL(url, it) }.rejected)
    install(866607211)
    assertTrue(call { l.openAlexaURL(url, it) }.rejected)
    assertNull(started())
    install(866607212)
    assertFalse(call { l.openAlexaURL(url, it) }.rejected)
    val i = started()
    assertEquals(Intent.ACTION_VIEW to Uri.parse(url), i.action to i.data)
    assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun setStyleOverridesNightMode() {
    val m = module<OverrideUserInterfaceStyleModule>()
    // 1 gives light, 2 gives dark, 7 also gives dark, and 0 goes back to following the system;
    // each value is set and checked in turn.
    for ((value, mode) in listOf(1 to AppCompatDelegate.MODE_NIGHT_NO, 2 to AppCompatDelegate.MODE_NIGHT_YES,
        7 to AppCompatDelegate.MODE_NIGHT_YES, 0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
      m.setStyle(value)
      // Queued main-thread work runs before the mode is read.
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals("style $value", mode, AppCompatDelegate.getDefaultNightMode())
    }
  }
}
