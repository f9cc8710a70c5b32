/*
 * Posts over HTTPS through a native library on devices whose platform TLS lacks the
 * TLS_RSA_WITH_AES_256_CBC_SHA256 cipher suite. The library is loaded when the class is
 * initialised, and only if that check fails. useOpenssl reports the same check to JS. post runs
 * nativePost off the JS thread and resolves status 200 as {data: {}}; any other status becomes a
 * rejection.
 */
package global.nature.remo

import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MyNativeHttpsClientModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val TAG = "MyNativeHttpsClientModule"

  @ReactMethod
  fun useOpenssl(promise: Promise) {
    // This resolves true from API 29 on and on API 28 previews, and false below API 28 and on the
    // API 28 release.
    promise.resolve(!isSupportTLS_RSA_WITH_AES_256_CBC_SHA256())
  }

  @ReactMethod
  fun post(path: String, header: String, query: String, config: ReadableMap, promise: Promise) {
    // Each call makes its own single-thread executor, shut down once its one task is done.
    val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    executorService.execute {
      // This is a blocking native call on the executor thread; only the status code comes back,
      // not a response body.
      val statusCode = nativePost(path, header, query)

      if (statusCode == 200) {
        val map: WritableMap = Arguments.createMap()
        map.putMap("data", Arguments.createMap())
        promise.resolve(map)
      }
      else {
        Log.e(TAG, "status code: $statusCode")
        // The rejection carries no message, so the failing status appears only in the log.
        promise.reject(Throwable())
      }
    }
    // shutdown still lets the task already submitted run to completion and then lets the thread
    // end.
    executorService.shutdown()
  }

  override fun getName(): String {
    return "MyNativeHttpsClientModule"
  }

  /**
   * This is backed by nativehttpsclient-lib, which the companion init loads only when the cipher
   * suite check returns false.
   */
  external fun nativePost(path: String, header: String, query: String): Int
  companion object {
    init {
        if (!isSupportTLS_RSA_WITH_AES_256_CBC_SHA256()) {
            System.loadLibrary("nativehttpsclient-lib")
        }
    }
  }
}

fun isSupportTLS_RSA_WITH_AES_256_CBC_SHA256(): Boolean {
  // Not supported from API 29 on.
  if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
    return false;
  }

  // Supported below API 28 and on the API 28 release, but not on its previews.
  return (Build.VERSION_CODES.P != Build.VERSION.SDK_INT || Build.VERSION.PREVIEW_SDK_INT <= 0);
}
