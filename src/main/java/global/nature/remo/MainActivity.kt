package global.nature.remo

import android.content.res.Configuration

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /**
   * Has to match the name the JS side registers its root component under.
   */
  override fun getMainComponentName(): String = "main"

  // The manifest lets this activity handle locale changes itself, so JS hears of them here.
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // locales[0] is the primary locale; while LocaleModule.instance is null, the change is
    // dropped.
    LocaleModule.instance?.updateLocale(newConfig.locales[0].toLanguageTag())
  }
}
