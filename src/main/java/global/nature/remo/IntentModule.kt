/*
 * Lets JS start Android activities in three ways: a generic intent built from an action, optional
 * data URI, flags and extras; an explicit component named by package and class; and a VIEW intent
 * for a URI string. Each method resolves its promise with null once startActivity returns, and
 * rejects with the thrown exception otherwise.
 */
package global.nature.remo

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.facebook.react.bridge.JSApplicationIllegalArgumentException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class IntentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  @ReactMethod
  override fun getName(): String {
    return "IntentModule"
  }

  @ReactMethod
  fun sendIntent(action: String, extras: ReadableMap, data: String?, flag: Int?, promise: Promise) {
    val intent = Intent(action)
    if (data != null) {
      intent.data = Uri.parse(data)
    }
    if (flag != null) {
      intent.flags = flag
    }

    val keys = extras.keySetIterator()
    while (keys.hasNextKey()) {
      val key = keys.nextKey();
      when (extras.getType(key)) {
        ReadableType.String -> {
          val value = extras.getString(key) ?: continue
          intent.putExtra(key, value)
        }

        // Only arrays of strings are supported
        ReadableType.Array -> {
          val extra = extras.getArray(key) ?: continue
          val arr = arrayListOf<String>()

          for (i in 0 until extra.size()) {
            when (extra.getType(i)) {
              ReadableType.String -> {
                extra.getString(i)?.let { arr.add(it) }
              }
              else -> {
                promise.reject(JSApplicationIllegalArgumentException("Extra type for ${key} not supported."))
                return
              }
            }
          }
          // The list is stored as a String[] extra, so the receiver reads it with
          // getStringArrayExtra; ["a", "b"] arrives as a two-element array.
          intent.putExtra(key, arr.toTypedArray())
        }

        else -> {
          promise.reject(JSApplicationIllegalArgumentException("Extra type for ${key} not supported."))
          return
        }
      }
    }

    try {
      // The intent is started from the application context, so the flag passed in must include
      // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws, and the catch below rejects the
      // promise.
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    }
    catch (e: Exception) {
      Log.d("IntentModule","startActivity fail: " + Log.getStackTraceString(e))
      promise.reject(e)
    }
  }


  @ReactMethod
  fun launchOtherApplication(packageName: String, className: String, promise: Promise) {
    val intent = Intent()
    // NEW_TASK is set because the activity is started from the application context rather than
    // from an activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.setClassName(packageName, className)
    try {
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    }
    catch (e: Exception) {
      Log.d("IntentModule","startActivity fail: " + Log.getStackTraceString(e))
      promise.reject(e)
    }
  }


  @ReactMethod
  fun launchOtherApplicationWithScheme(scheme: String, promise: Promise) {
    // Uri.parse does not validate the string; a URI that no app handles fails at startActivity and
    // rejects the promise.
    var uri = Uri.parse(scheme)
    var intent = Intent(Intent.ACTION_VIEW,uri)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    }
    catch (e: Exception) {
      Log.d("IntentModule","startActivity fail: " + scheme + ": " + Log.getStackTraceString(e))
      promise.reject(e)
    }
  }
}
