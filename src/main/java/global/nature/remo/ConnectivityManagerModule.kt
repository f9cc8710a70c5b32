/*
 * Exposes Wi-Fi and location checks to React Native as promise-based methods, and manages binding
 * the process to a network and connecting to a Remo access point. The status checks read system
 * managers directly, and isScanAlwaysAvailable also opens a settings prompt when scanning is off.
 * bindCurrentNetwork registers a callback that binds the process and then unregisters itself,
 * while unbindCurrentNetwork clears the binding. connectToRemoWifi keeps its callback in
 * remoNetworkCallback, the one piece of shared state, so a later call, onLost, onUnavailable or
 * disconnectFromRemoWifi can release the request through unregisterConnectToRemoCallback.
 */
package global.nature.remo

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.PatternMatcher
import android.text.TextUtils
import android.util.Log

import androidx.core.location.LocationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import java.util.concurrent.TimeUnit

class ConnectivityManagerModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  companion object {
    private const val TAG: String = "ConnectivityManager"
  }

  private val connectivityManager: ConnectivityManager
  private val wifiManager: WifiManager
  /**
   * Holds the request callback from the latest connectToRemoWifi call, and is null when no such
   * request is open.
   */
  private var remoNetworkCallback: ConnectivityManager.NetworkCallback? = null

  init {
    connectivityManager = context.applicationContext
      .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    wifiManager = context.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
  }

  /**
   * React Native registers the module under this name, which is also the string used as the log
   * tag.
   */
  override fun getName(): String = TAG

  @ReactMethod
  fun isWifiEnabled(promise: Promise) {
    val enabled = wifiManager.isWifiEnabled
    promise.resolve(enabled)
  }

  @ReactMethod
  fun isLocationEnabled(promise: Promise) {
    val locationManager = reactApplicationContext.getSystemService(
      Context.LOCATION_SERVICE) as LocationManager
    val enabled = LocationManagerCompat.isLocationEnabled(locationManager)
    promise.resolve(enabled)
  }

  @ReactMethod
  fun isLocationAccuracyEnabled(promise: Promise) {
    // Asks Play services whether the device settings satisfy a high-accuracy location request. Any
    // failure resolves false rather than rejecting, including settings the user could still
    // change.
    val builder = LocationSettingsRequest.Builder().addLocationRequest(
      LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
    )
    val settingsClient = LocationServices.getSettingsClient(reactApplicationContext)
    val task = settingsClient.checkLocationSettings(builder.build())
    task.addOnSuccessListener { promise.resolve(true) }
    task.addOnFailureListener { promise.resolve(false) }
  }

  @ReactMethod
  fun isScanAlwaysAvailable(promise: Promise) {
    Log.d(TAG, "call isScanAlwaysAvailable")
    if (wifiManager.isScanAlwaysAvailable) {
      promise.resolve(true)
    } else {
      // Opens the system prompt for scanning while Wi-Fi is off. NEW_TASK is needed because the
      // activity is started from an application context. The promise resolves false at once and
      // does not wait for the user's answer.
      val intent = Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      promise.resolve(false)
    }
  }

  /** bindCurrentNetwork - bind this process to a Wi-Fi network as soon as one
   * becomes available
   */
  @ReactMethod
  fun bindCurrentNetwork(promise: Promise) {
    val networkRequestBuilder = NetworkRequest.Builder()
    networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // registerNetworkCallback does not bring a network up. It only reports Wi-Fi networks that
    // already match, so the promise stays pending until one is available.
    connectivityManager.registerNetworkCallback(
      networkRequestBuilder.build(),
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          try {
            // Unregistering first means a later onAvailable cannot try to settle the promise
            // again. A failure to unregister is only logged.
            connectivityManager.unregisterNetworkCallback(this)
          } catch (e: Exception) {
            Log.w(TAG, "unregisterNetworkCallback error: $e")
          }
          // bindProcessToNetwork exists from API 23, and older releases use the static
          // setProcessDefaultNetwork. Both return false when the network is no longer valid, which
          // rejects the promise.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!connectivityManager.bindProcessToNetwork(network)) {
              promise.reject(Exception("bindProcessToNetwork: network is no longer valid: $network"))
              return
            }
          } else {
            if (!ConnectivityManager.setProcessDefaultNetwork(network)) {
              promise.reject(Exception("setProcessDefaultNetwork failed: network is no longer valid: $network"))
              return
            }
          }

          promise.resolve(null)
        }

        override fun onUnavailable() {
          try {
            connectivityManager.unregisterNetworkCallback(this)
          } catch (e: Exception) {
            Log.w(TAG, "unregisterNetworkCallback error: $e")
          }
          promise.reject(Exception("cannot bind process to network"))
        }
      },
    )
  }

  /** unbindCurrentNetwork - remove the network binding of this process
   */
  @ReactMethod
  fun unbindCurrentNetwork(promise: Promise) {
    // Passing null clears the binding, so new sockets follow the system default network again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      connectivityManager.bindProcessToNetwork(null)
    } else {
      ConnectivityManager.setProcessDefaultNetwork(null)
    }

    promise.resolve(null)
  }

  /**
   * Does nothing when no callback is stored. Clearing the field after unregistering stops the same
   * callback from being released twice.
   */
  fun unregisterConnectToRemoCallback() {
    remoNetworkCallback?.let { callback ->
      try {
        connectivityManager.unregisterNetworkCallback(callback)
      } catch (e: Exception) {
        Log.w(TAG, "unregisterNetworkCallback error: $e")
      }
      this.remoNetworkCallback = null
    }
  }

  /** connectToRemoWifi - connect to a Remo wifi whose SSID matches the "Remo-"
   * prefix, giving up after timeoutMs when it is positive.
   */
  @ReactMethod
  fun connectToRemoWifi(timeoutMs: Int, promise: Promise) {
    // WifiNetworkSpecifier needs API 29, so older releases reject instead of attempting a
    // connection.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      promise.reject(UnsupportedOperationException("connectToRemoWifi() only available on Android 10 or later"))
      return
    }

    var ssid: String?
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      val info = wifiManager.connectionInfo
      if (info != null && !TextUtils.isEmpty(info.ssid)) {
        ssid = info.ssid
        // Android reports a UTF-8 SSID wrapped in double quotes, so a network named Remo-ABC
        // appears as "Remo-ABC" and matches here. When the device is already on such a network,
        // the promise resolves without issuing a request.
        if (ssid.startsWith("\"Remo-")) {
          promise.resolve(null)
          return
        }
      }
    } else {
      // On Android 12 (S) and later, read the SSID from the active network's transport info
      val activeNetwork = connectivityManager.activeNetwork
      val nc = connectivityManager.getNetworkCapabilities(activeNetwork)
      val transportInfo = nc?.transportInfo
      if (transportInfo is WifiInfo) {
        ssid = transportInfo.ssid
        if (ssid.startsWith("\"Remo-")) {
          promise.resolve(null)
          return
        }
      }
    }

    // A request still open from an earlier call is released before its callback is replaced.
    unregisterConnectToRemoCallback()
    remoNetworkCallback =
      object : ConnectivityManager.NetworkCallback() {
        // Set by the first qualifying link change, so later changes cannot post a second check.
        var isConnectEventFired: Boolean = false
        // Cleared by onLost. The delayed check reads it to choose between resolve and reject.
        var stillConnected: Boolean = false

        override fun onLinkPropertiesChanged(
          network: Network,
          linkProperties: LinkProperties,
        ) {
          for (address in linkProperties.linkAddresses) {
            // IPv6 addresses never begin with this dotted prefix, so only an IPv4 address on the
            // access point's subnet can match.
            val thisIP = address.address.hostAddress
            // Connected to a Nature Remo only soft AP if ip address prefix is 192.168.4.*
            if (thisIP.startsWith("192.168.4.")) {
              // Both flags are changed under the module's lock, and onLost and the delayed check
              // take the same lock.
              synchronized(this@ConnectivityManagerModule) {
                // ignore multiple link property changed
                if (isConnectEventFired) {
                  // This return leaves onLinkPropertiesChanged, so repeated link updates after the
                  // first match are ignored.
                  return
                }

                isConnectEventFired = true
                stillConnected = true
              }

              // Settle the promise only after checking the connection survived one second
              val mainHandler = Handler()
              // Handler() uses the calling thread's Looper, so the check runs one second later on
              // the thread that delivered this callback.
              mainHandler.postDelayed(
                {
                  synchronized(this@ConnectivityManagerModule) {
                    if (!stillConnected) {
                      promise.reject(
                        Exception("Immediately disconnected from Remo wifi"),
                      )
                    } else {
                      promise.resolve(null)
                    }
                  }
                },
                TimeUnit.SECONDS.toMillis(1),
              )
              // Only the first matching address counts, and the rest of the list is not scanned.
              return
            }
          }
        }

        override fun onLost(network: Network) {
          synchronized(this@ConnectivityManagerModule) {
            // If the loss arrives within the one-second window, the pending check rejects. After
            // the promise has settled, the loss only releases the request.
            stillConnected = false
          }
          unregisterConnectToRemoCallback()
        }

        // Called when the timeout passed to requestNetwork expires or the user dismisses the
        // system's connection request.
        override fun onUnavailable() {
          unregisterConnectToRemoCallback()
          promise.reject(Exception("Timed out or cancelled by user"))
        }
      }

    val networkRequestBuilder = NetworkRequest.Builder()
    networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    // Also accept networks without internet access
    networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
      .setSsidPattern(PatternMatcher("Remo-", PatternMatcher.PATTERN_PREFIX))
      .setWpa2Passphrase("<REMO_AP_PASSPHRASE>")
      .build()
    networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier)
    // A timeoutMs of zero or less waits with no limit. For example, 30000 makes onUnavailable fire
    // after 30 seconds without a match.
    if (timeoutMs > 0) {
      connectivityManager.requestNetwork(
        networkRequestBuilder.build(),
        remoNetworkCallback!!,
        timeoutMs,
      )
    } else {
      connectivityManager.requestNetwork(
        networkRequestBuilder.build(),
        remoNetworkCallback!!,
      )
    }
  }

  @ReactMethod
  fun disconnectFromRemoWifi(promise: Promise) {
    // Releasing the request lets the system drop the Remo network. This resolves even when no
    // request was open.
    unregisterConnectToRemoCallback()
    promise.resolve(null)
  }
}
