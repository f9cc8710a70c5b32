/*
 * Connects Firebase Cloud Messaging to JS. getToken fetches the registration token, and
 * permissionStatus reports whether notifications are enabled. SharedContext lets the messaging
 * service, which runs outside React, send events to JS. Building this module attaches its React
 * context to SharedContext. Both attach and emitEvent post to the main looper, so an event emitted
 * after attach runs after the context is set. Events emitted before any module exists are dropped.
 */
package global.nature.remo

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NatureFirebaseMessagingModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private val TAG = "NatureFirebaseMessagingModule"
    /**
     * This runs the notification check in permissionStatus off the calling thread; each module
     * instance has its own executor.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        NatureFirebaseMessagingModule.SharedContext.attach(reactApplicationContext)
    }

    @ReactMethod
    override fun getName(): String {
        return "NatureFirebaseMessaging"
    }

    /**
     * NativeEventEmitter in JS calls addListener and removeListeners on the module. The empty
     * bodies satisfy those calls, because events go out through SharedContext regardless of
     * subscriptions.
     */
    @ReactMethod
    fun addListener(type: String) {}

    @ReactMethod
    fun removeListeners(type: Int?) {}

    @ReactMethod
    fun getToken(promise: Promise) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                promise.reject(task.exception)
                return@addOnCompleteListener
            }
            // A successful task with a null token resolves as an empty string.
            promise.resolve(task.result ?: "")
        }
    }

    @ReactMethod
    fun permissionStatus(promise: Promise) {
        val getNotificationStatusByNotificationManager = Tasks.call(
            executor,
            Callable {
                NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()
            }
        )

        getNotificationStatusByNotificationManager.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // A null result counts as disabled, so it resolves "denied".
                promise.resolve(if (task.result ?: false) "authorized" else "denied")
            } else {
                promise.reject(task.exception)
            }
        }
    }

    object SharedContext {
        /**
         * Every read and write of reactContext runs on the main thread through this handler, which
         * keeps them in order without a lock.
         */
        private val handler = Handler(Looper.getMainLooper())

        private var reactContext: ReactContext? = null

        /**
         * A later attach replaces the earlier context, so events go to the most recently built
         * module's context.
         */
        fun attach(reactContext: ReactContext) {
            handler.post {
                this.reactContext = reactContext
            }
        }

        fun emitEvent(eventName: String, data: Any) {
            handler.post {
                val reactContext = this.reactContext

                // With no context attached yet, or no active React instance, the event is
                // discarded rather than kept for later.
                if (reactContext == null || !reactContext.hasActiveReactInstance()) {
                    return@post
                }

                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit(eventName, data)
            }
        }
    }
}
