/*
 * Exposes to React Native, under the name AndroidActivity, a method that opens the device's email
 * app and settles the given promise.
 */
package global.nature.remo

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ActivityModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "AndroidActivity"
  }
  @ReactMethod
  fun openMailer(promise: Promise) {
    try {
      val intent = Intent(Intent.ACTION_MAIN)
      intent.addCategory(Intent.CATEGORY_APP_EMAIL)
      // NEW_TASK is required because the activity is started from the application context rather
      // than from an activity.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(e)
    }
  }
}
