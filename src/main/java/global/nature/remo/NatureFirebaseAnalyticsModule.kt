/*
 * Forwards analytics calls from JS to Firebase Analytics. logEvent converts the parameter map to a
 * Bundle, and setUserID passes the id through, including null. Both resolve with null right after
 * handing the call to Firebase, without waiting for the event to be recorded.
 */
package global.nature.remo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics

class NatureFirebaseAnalyticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val TAG = "NatureFirebaseAnalyticsModule"

    @ReactMethod
    override fun getName(): String {
        return "NatureFirebaseAnalytics"
    }

    @ReactMethod
    fun logEvent(name: String, parameters: ReadableMap, promise: Promise) {
        FirebaseAnalytics.getInstance(reactApplicationContext)
            .logEvent(name, Arguments.toBundle(parameters))
        promise.resolve(null)
    }

    @ReactMethod
    fun setUserID(uid: String?, promise: Promise) {
        FirebaseAnalytics.getInstance(reactApplicationContext)
            .setUserId(uid)
        promise.resolve(null)
    }
}
