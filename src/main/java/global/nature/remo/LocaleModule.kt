/*
 * Keeps a single shared LocaleModule and sends locale changes to JS as an "onUpdateLocale" device
 * event carrying {locale: value}. getInstance creates the module on its first call and returns the
 * same object on later calls. updateLocale has no ReactMethod annotation, so only native code
 * calls it.
 */
package global.nature.remo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class LocaleModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    @JvmField
    var instance: LocaleModule? = null

    @JvmStatic
    fun getInstance(reactContext: ReactApplicationContext): LocaleModule {
      // The outer check avoids the lock once instance is set, and the inner check stops two
      // threads from each creating a module. Contexts passed on later calls are ignored.
      return instance ?: synchronized(this) {
        return instance ?: LocaleModule(reactContext).also {
          instance = it
        }
      }
    }
  }

  @ReactMethod
  override fun getName(): String {
    return "LocaleModule"
  }

  fun updateLocale(locale: String) {
    val params: WritableMap = Arguments.createMap()
    params.putString("locale", locale)

    // With no active React instance the event is dropped, not queued.
    if (!reactApplicationContext.hasActiveReactInstance()) return

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("onUpdateLocale", params)
  }
}
