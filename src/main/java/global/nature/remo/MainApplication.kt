/*
 * Application that gives React Native its host and sets up the process. Developer support follows
 * BuildConfig.DEBUG, the JS entry module is index, and the two packages supply the native modules.
 * onCreate initialises SoLoader and then creates the notification channels.
 */
package global.nature.remo

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.soloader.SoLoader

open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

    // MyReactMainPackage stands in for MainReactPackage, with the custom Networking client.
    override fun getPackages(): List<ReactPackage> = listOf(MyReactMainPackage(), MyReactPackage())

    override fun getJSMainModuleName(): String = "index"
  }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
    NotificationHelper.initChannels(this)
  }
}
