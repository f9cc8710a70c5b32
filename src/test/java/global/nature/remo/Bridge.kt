/*
 * Helpers that let tests run modules outside React Native. nativeModules builds modules from the
 * same packages the app hands React Native. RecordingPromise captures their promise results, and
 * tests wait for them with idleUntil, which pumps the main looper. activate records the events
 * modules emit instead of sending them to JS.
 */
package global.nature.remo

import android.os.Looper

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.lang.reflect.Proxy

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The bridge's part: what React Native does when JS calls a module or listens for events. */
class RecordingPromise : Promise {
  /**
   * settle writes settled last, and all four fields are volatile, so a thread that sees settled
   * true also sees value, code and error.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var error: Throwable? = null
  @Volatile var code: String? = null

  private fun settle(value: Any?, code: String?, error: Throwable?) {
    this.value = value
    this.code = code
    this.error = error
    settled = true
  }

  override fun resolve(value: Any?) = settle(value, null, null)
  override fun reject(code: String?, message: String?) = settle(null, code, Exception(message))
  override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, throwable)
  override fun reject(throwable: Throwable) = settle(null, null, throwable)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable)
  override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, throwable)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, code, Exception(message))
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle(null, code, throwable)
  @Deprecated("as Promise") override fun reject(message: String) = settle(null, null, Exception(message))

  /**
   * resolve(null) settles the promise but does not count as rejected, because it sets neither
   * error nor code.
   */
  val rejected get() = settled && value == null && (error != null || code != null)

  /**
   * Waits for up to timeoutMs, 10 s by default, and idleUntil throws if the promise has not
   * settled by then.
   */
  fun await(timeoutMs: Long = 10_000): RecordingPromise = apply { idleUntil(timeoutMs) { settled } }
}

/** Runs the main looper until [done], as the app's threads (OkHttp's included) would. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    // The 5 ms pause gives background threads time to post results before the next pass.
    Thread.sleep(5)
  }
}

/**
 * The cast fails if the test application Robolectric creates is not a MainApplication.
 */
val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** Every native module of the app's packages, by JS name, as React Native builds them. */
fun nativeModules(context: ReactApplicationContext = ReactApplicationContext(app)): Map<String, NativeModule> {
  // getPackages is protected, so it is called by reflection on the host the app actually returns.
  val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
  @Suppress("UNCHECKED_CAST")
  val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
  // A BaseReactPackage gives its modules by name only; the app's own package gives all of them.
  return packages.flatMap {
    // Only Networking is requested from a BaseReactPackage, and listOfNotNull drops it when that
    // package returns no such module.
    if (it is BaseReactPackage) listOfNotNull(it.getModule("Networking", context)) else it.createNativeModules(context)
  }.associateBy { it.name }
}

inline fun <reified T : NativeModule> module(context: ReactApplicationContext = ReactApplicationContext(app)): T =
  nativeModules(context).values.filterIsInstance<T>().first()

/**
 * Makes the context's React instance active with a stand-in CatalystInstance, and records the
 * events that the app emits to JS through RCTDeviceEventEmitter.
 */
fun activate(context: ReactApplicationContext): MutableList<Pair<String, Any?>> {
  val events = mutableListOf<Pair<String, Any?>>()
  // Each interface method is answered by its return type: false for booleans, another proxy for
  // interfaces, and null otherwise, so getters that return interfaces give proxies rather than
  // null.
  fun stub(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
    when {
      // Asking for RCTDeviceEventEmitter gives a proxy whose emit appends the event name and its
      // payload to events.
      method.name == "getJSModule" && args?.get(0) == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java ->
        Proxy.newProxyInstance(type.classLoader, arrayOf(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)) { _, m, a ->
          if (m.name == "emit") events += (a[0] as String) to a[1]
          null
        }
      method.returnType == Boolean::class.javaPrimitiveType -> false
      method.returnType.isInterface -> stub(method.returnType)
      method.name == "toString" -> "stub"
      else -> null
    }
  }
  // initializeWithInstance attaches the proxy, so getJSModule calls on this context go through
  // stub.
  context.initializeWithInstance(stub(CatalystInstance::class.java) as CatalystInstance)
  return events
}
