/*
 * Robolectric tests for ConnectivityManagerModule. They set device state through shadows, call
 * module methods with a RecordingPromise, and invoke the network callbacks the module registers by
 * hand. They then check how each promise settles and that the callbacks are unregistered
 * afterwards.
 */
package global.nature.remo

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Looper

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
  private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * A getter, so each use shows the callbacks registered with the connectivity manager at that
   * moment.
   */
  private val callbacks get() = shadowOf(cm).networkCallbacks
  private val module = module<ConnectivityManagerModule>()
  private fun call(f: (RecordingPromise) -> Unit) = RecordingPromise().also(f)

  @Test
  fun checksResolveTheDeviceState() {
    val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
    shadowOf(wifi).setIsScanAlwaysAvailable(false)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
    assertEquals(true, call(module::isWifiEnabled).value)
    assertEquals(false, call(module::isLocationEnabled).value)
    assertEquals(false, call(module::isScanAlwaysAvailable).value)
    // With scan-always off, the check also starts the system activity that asks to turn it on.
    assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, shadowOf(app).nextStartedActivity.action)
    // Only this check is awaited, because the other three have settled by the time they return.
    assertEquals(false, call(module::isLocationAccuracyEnabled).await().value)
  }

  @Test
  fun bindsTheProcessWhenAWifiNetworkComesUp() {
    val wifi = ShadowNetwork.newInstance(7)
    val bound = call(module::bindCurrentNetwork)
    callbacks.single().onAvailable(wifi)
    assertTrue(bound.settled && !bound.rejected)
    assertEquals(wifi, cm.boundNetworkForProcess)
    // Settling unregisters the callback, so the next call registers a new one that single() can
    // find.
    assertTrue(callbacks.isEmpty())
    val none = call(module::bindCurrentNetwork)
    callbacks.single().onUnavailable()
    assertTrue(none.rejected)
  }

  @Test
  fun joinsTheSetUpWifiWhenItsAddressLasts() {
    val joined = call { module.connectToRemoWifi(30_000, it) }
    // The request is read from Robolectric's private static registry, because the shadow exposes
    // the callbacks but not the request they were registered with.
    val request = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").let {
      it.isAccessible = true
      val reg = (it.get(null) as Map<*, *>).values.single()!!
      reg.javaClass.getDeclaredField("request").apply { isAccessible = true }.get(reg) as NetworkRequest
    }
    assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
    assertFalse(request.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    val ssid = (request.networkSpecifier as WifiNetworkSpecifier).ssidPatternMatcher
    // The SSID matcher accepts the first sample name but rejects one with a prefix before it, so
    // the match is anchored at the start.
    assertTrue(ssid.match("Remo-1234") && !ssid.match("Home-Remo-1"))

    val network = ShadowNetwork.newInstance(8)
    val home = LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.20/24")) }
    val device = LinkProperties().apply { addLinkAddress(LinkAddress("192.168.4.20/24")) }
    callbacks.single().onLinkPropertiesChanged(network, home)
    callbacks.single().onLinkPropertiesChanged(network, device)
    // After the second link change, 900 ms of idling leaves the promise open and 100 ms more
    // settles it, so the address has to last a full 1,000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    assertFalse(joined.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertTrue(joined.settled && !joined.rejected)
    assertTrue(call(module::disconnectFromRemoWifi).settled && callbacks.isEmpty())

    // With 0 as the first argument, onLost right after a matching address rejects the promise once
    // the looper has idled for a second.
    val dropped = call { module.connectToRemoWifi(0, it) }
    callbacks.single().run { onLinkPropertiesChanged(network, device); onLost(network) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(dropped.rejected && callbacks.isEmpty())

    val timedOut = call { module.connectToRemoWifi(1_000, it) }
    // onUnavailable rejects the promise and unregisters the callback without any idling.
    callbacks.single().onUnavailable()
    assertTrue(timedOut.rejected && callbacks.isEmpty())
  }
}
