/*
 * Tests GeofencingModule and the path from a geofencing event to a headless JS task. fence and
 * fences build lists in the shape the bridge gives the module. A Proxy client replays a permission
 * failure. transition broadcasts an event to GeofencingBroadcastReceiver and returns the service
 * it started, if any, and taskConfig then reads that service's task config.
 */
package global.nature.remo

import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.key
import com.facebook.react.jstasks.params
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.tasks.Tasks

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The JS task config a HeadlessJsTaskService gives for an intent (getTaskConfig is protected). */
private fun <T : HeadlessJsTaskService> taskConfig(type: Class<T>, intent: Intent): HeadlessJsTaskConfig? =
  HeadlessJsTaskService::class.java.getDeclaredMethod("getTaskConfig", Intent::class.java).apply { isAccessible = true }
    .invoke(Robolectric.buildService(type, intent).create().get(), intent) as HeadlessJsTaskConfig?

@RunWith(RobolectricTestRunner::class)
class GeofenceTest {
  // The bridge's ReadableNativeArray.toArrayList gives each map as a HashMap.
  private fun fences(vararg fences: JavaOnlyMap) = JavaOnlyArray.from(fences.map { it.toHashMap() })
  // Every fence shares the same coordinates and radius, so only the id and the two notify flags
  // vary.
  private fun fence(id: String?, entry: Boolean = true, exit: Boolean = false) = JavaOnlyMap.of(
    "identifier", id, "notifyOnEntry", entry, "notifyOnExit", exit, "latitude", 35.6, "longitude", 139.7, "radius", 100.0)

  @Test
  fun geofencesGoToTheGeofencingClient() {
    val geofencing = module<GeofencingModule>()
    // A fence without an identifier and a fence with both notify flags false are both left out.
    val skipped = RecordingPromise().also { geofencing.addGeofenceList(fences(fence(null), fence("a", false, false)), it) }
    assertTrue(skipped.await().settled && !skipped.rejected) // no client call: that would reject here
    val added = RecordingPromise().also { geofencing.addGeofenceList(fences(fence("home", true, true)), it) }
    // In this sandbox the real client fails with ApiException, and the module rejects with it.
    assertTrue(added.await().error is ApiException) // for want of Google Play services
    val removed = RecordingPromise().also { geofencing.removeGeofenceList(JavaOnlyArray.of("home"), it) }
    assertTrue(removed.await().error is ApiException)
  }

  @Test
  fun addWithoutLocationPermissionRejects() {
    // Google Play services as it answers once the location permission is gone: the add throws.
    val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GeofencingClient::class.java)) { _, m, _ ->
      if (m.name == "addGeofences") throw SecurityException("no location permission") else Tasks.forResult<Void>(null)
    }
    val geofencing = module<GeofencingModule>()
    // Puts the proxy client in place of the module's lazily made one before any call reads it.
    GeofencingModule::class.java.getDeclaredField("geofencingClient\$delegate").apply { isAccessible = true }
      .set(geofencing, lazyOf(client))
    // The fence leaves the set again, so the second call tries the client once more.
    repeat(2) {
      val added = RecordingPromise().also { geofencing.addGeofenceList(fences(fence("home")), it) }
      assertTrue(added.await().error is SecurityException)
    }
  }

  /** A geofencing event as Google Play services sends it (read back by GeofencingEvent.fromIntent). */
  private fun transition(transition: Int, vararg ids: String, error: Int = -1): Intent? {
    // Each fence is written as a parcelled Geofence, which is the byte form the intent extra
    // carries for GeofencingEvent.fromIntent.
    val fences = ids.map { id ->
      val parcel = Parcel.obtain()
      (Geofence.Builder().setRequestId(id).setTransitionTypes(3).setCircularRegion(35.6, 139.7, 100f)
        .setExpirationDuration(Geofence.NEVER_EXPIRE).build() as Parcelable).writeToParcel(parcel, 0)
      // marshall copies the bytes out before recycle returns the Parcel to its pool.
      parcel.marshall().also { parcel.recycle() }
    }
    app.sendBroadcast(Intent(app, GeofencingBroadcastReceiver::class.java)
      .putExtra("com.google.android.location.intent.extra.transition", transition)
      .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(fences))
      .putExtra("gms_error_code", error))
    // Idling delivers the broadcast, and a null nextStartedService means the receiver started no
    // service.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(app).nextStartedService
  }

  @Test
  fun transitionRunsBackgroundTask() {
    val started = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "office")!!
    assertEquals(BackgroundTaskService::class.java.name, started.component!!.className)
    // taskConfig creates the service and asks it for the config the started intent produces.
    val config = taskConfig(BackgroundTaskService::class.java, started)!!
    assertEquals("BackgroundTask", config.key())
    assertEquals("ENTER", config.params().getString("transition"))
    // The ids arrive in the order of the event's fences.
    assertEquals(listOf("home", "office"), config.params().getArray("ids")!!.toArrayList())
    val exit = transition(Geofence.GEOFENCE_TRANSITION_EXIT, "home")!!
    assertEquals("EXIT", taskConfig(BackgroundTaskService::class.java, exit)!!.params().getString("transition"))

    // An event with error code 1000 starts no service, and neither does a DWELL transition.
    assertNull(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "home", error = 1000))
    assertNull(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "home"))
    // Neither service gives a task config for an intent without the event extras.
    assertNull(taskConfig(BackgroundTaskService::class.java, Intent()))
    assertNull(taskConfig(AfterRebootTaskService::class.java, Intent()))
  }
}
