/*
 * Lets JavaScript override the light or dark theme: setStyle turns an integer code into an
 * AppCompat night mode through OUIStyle and applies it on the main thread.
 */
package global.nature.remo

import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatDelegate

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OverrideUserInterfaceStyleModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  val uiHandler = Handler(Looper.getMainLooper())

  @ReactMethod()
  fun setStyle(value: Int) {
    // Unknown codes, such as 3, are ignored.
    val style = OUIStyle.fromInt(value) ?: return

    val nightMode = when(style) {
        OUIStyle.Unspecified -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        OUIStyle.Light -> AppCompatDelegate.MODE_NIGHT_NO
        OUIStyle.Dark -> AppCompatDelegate.MODE_NIGHT_YES
    }

    // Posted to the main looper because bridge methods are not called on the UI thread.
    uiHandler.post {
      AppCompatDelegate.setDefaultNightMode(nightMode)
    }
  }

  @ReactMethod
  override fun getName(): String {
    return "OverrideUserInterfaceStyleModule"
  }
}
