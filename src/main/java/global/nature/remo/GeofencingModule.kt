/*
 * A React Native module named Geofencing that registers and removes circular geofences with Google
 * Play services for JavaScript callers. geofencingSet tracks the regions this module has asked
 * Play services to register. addGeofenceList builds geofences from JS maps and drops unchanged
 * ones. addGeofences then re-registers the whole set after removing the new IDs, rolling the set
 * back on failure. removeGeofenceList drops IDs from the set before asking the client to remove
 * them. Transitions arrive at GeofencingBroadcastReceiver through one shared PendingIntent.
 */
package global.nature.remo

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.util.concurrent.ConcurrentHashMap

class GeofencingModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "Geofencing"

  private val TAG = "GeofencingModule"

  // Changed from the native modules thread and from the client's listeners on the main thread.
  private val geofencingSet: MutableSet<Geofence> = ConcurrentHashMap.newKeySet()

  private val geofencingClient: GeofencingClient by lazy {
    LocationServices.getGeofencingClient(reactContext)
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT gives every registration the same PendingIntent. On
   * Android 12 and later it must be mutable so Play services can add the transition details to the
   * intent.
   */
  private val pendingIntent: PendingIntent by lazy {
    val intent = Intent(reactContext, GeofencingBroadcastReceiver::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      PendingIntent.getBroadcast(reactContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    } else {
      PendingIntent.getBroadcast(reactContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
  }

  @ReactMethod
  fun addGeofenceList(requestList: ReadableArray, promise: Promise) {
    // Each JS object arrives as a map, with numbers as Double. The notify flags default to false
    // and entries without an identifier are skipped. Latitude, longitude and radius must be
    // present, or the casts throw.
    val inputGeofences = requestList.toArrayList() as ArrayList<HashMap<String, Any>>

    val newGeofencingRequests = HashSet<Geofence>()
    for (inputGeofence in inputGeofences) {
      val notifyOnEntry = if (inputGeofence.containsKey("notifyOnEntry")) inputGeofence["notifyOnEntry"] as Boolean else false
      val notifyOnExit = if (inputGeofence.containsKey("notifyOnExit")) inputGeofence["notifyOnExit"] as Boolean else false
      val identifier = inputGeofence["identifier"] as String?
      if (identifier == null) {
        Log.d(TAG, "identifier must be non nil")
        continue
      }
      val latitude = inputGeofence["latitude"] as Double
      val longitude = inputGeofence["longitude"] as Double
      val radius = inputGeofence["radius"] as Double

      val geofence = createGeofenceIfNotExist(notifyOnEntry, notifyOnExit, identifier, latitude, longitude, radius.toFloat())
      if (geofence == null) {
        continue
      }
      newGeofencingRequests.add(geofence)
    }

    // When nothing is new or changed, the promise resolves without calling Play services.
    if (newGeofencingRequests.isEmpty()) {
      promise.resolve(null)
      return
    }

    addGeofences(newGeofencingRequests) { success, e ->
      if (success) {
        promise.resolve(null)
      } else {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun removeGeofenceList(identifierList: ReadableArray, promise: Promise) {
    val removeGeofencingIdentifiers = identifierList.toArrayList() as ArrayList<String>

    removeGeofences(removeGeofencingIdentifiers) { success, e ->
      if (success) {
        promise.resolve(null)
      } else {
        promise.reject(e)
      }
    }
  }

  private fun createGeofenceIfNotExist(
    notifyOnEntry: Boolean,
    notifyOnExit: Boolean,
    identifier: String,
    latitude: Double,
    longitude: Double,
    radius: Float
  ): Geofence? {
    // Bitmask of the requested transitions, e.g. both flags give EXIT or ENTER; neither flag gives
    // 0, which is rejected.
    val transitionType = (notifyOnExit.let { if (it) Geofence.GEOFENCE_TRANSITION_EXIT else 0 }) or
      (notifyOnEntry.let { if (it) Geofence.GEOFENCE_TRANSITION_ENTER else 0 })
    if (transitionType == 0) {
      Log.d(TAG, "both false is invalid")
      return null
    }

    val newGeofence = Geofence.Builder()
      .setRequestId(identifier)
      .setTransitionTypes(transitionType)
      .setExpirationDuration(Geofence.NEVER_EXPIRE)
      .setCircularRegion(latitude, longitude, radius)
      .build()
    // An identical stored geofence under the same ID is skipped. A differing one is removed from
    // the set so its replacement takes its place.
    val oldGeofence = geofencingSet.firstOrNull {
      it.requestId == newGeofence.requestId
    }
    if (newGeofence == oldGeofence) {
      Log.d(TAG, "already exist. so do nothing")
      return null
    }
    if (oldGeofence != null) {
      geofencingSet.remove(oldGeofence)
    }
    return newGeofence
  }

  private fun addGeofences(geofences: Collection<Geofence>, callback: (success: Boolean, e: Exception?) -> Unit) {
    geofencingSet.addAll(geofences)
    if (geofencingSet.size == 0) {
      callback(true, null)
      return
    }

    // The request carries the whole tracked set, not only this call's geofences. An initial
    // trigger of 0 fires no event for regions the device is already in when they are added.
    val geofencingRequest = GeofencingRequest.Builder()
      .setInitialTrigger(0)
      .addGeofences(geofencingSet.toList())
      .build()
    try {
      // The new IDs are removed from the client first so changed regions are replaced. The add
      // runs once that task completes, whether or not the removal succeeded.
      val removeIds = geofences.map { it.requestId }
      geofencingClient.removeGeofences(removeIds)
        .addOnCompleteListener {
          Log.d(TAG, "remove success: ${it.isSuccessful}")
          try {
            geofencingClient
              .addGeofences(geofencingRequest, pendingIntent).run {
                addOnSuccessListener {
                  Log.d(TAG, "geofence successfully added")
                  callback(true, null)
                }
                addOnFailureListener {
                  Log.e(TAG, "failed to add geofence", it)
                  // On failure only this call's geofences are dropped from the tracked set.
                  geofencingSet.removeAll(geofences)
                  callback(false, it)
                }
              }
          } catch (e: SecurityException) {
            geofencingSet.removeAll(geofences)
            callback(false, e)
          }
        }
    } catch (e: SecurityException) {
      // Play services throws SecurityException when location permission is missing; the set is
      // rolled back the same way.
      geofencingSet.removeAll(geofences)
      callback(false, e)
    }
  }

  private fun removeGeofences(removeIds: ArrayList<String>, callback: (success: Boolean, e: Exception?) -> Unit) {
    val oldRegions = ArrayList<Geofence>()
    for (requestId in removeIds) {
      val oldRegion = geofencingSet.firstOrNull {
        it.requestId == requestId
      }
      if (oldRegion != null) {
        oldRegions.add(oldRegion)
      }
    }

    // The tracked set is updated first, whatever the client result. Every given ID goes to the
    // client, including IDs not tracked here.
    geofencingSet.removeAll(oldRegions)

    val removeTask = geofencingClient
      .removeGeofences(removeIds)
    removeTask.addOnSuccessListener {
      Log.d(TAG, "successfully removed")
      callback(true, null)
    }
    removeTask.addOnFailureListener {
      Log.e(TAG, "failed to remove geofence", it)
      callback(false, it)
    }
  }
}
