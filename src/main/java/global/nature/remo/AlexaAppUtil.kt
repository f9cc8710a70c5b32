package global.nature.remo

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.pm.PackageInfoCompat

object AlexaAppUtil {
  private const val ALEXA_PACKAGE_NAME = "com.amazon.dee.app"

  // App-to-app links need a version of the Alexa app newer than this one.
  private const val APP_TO_APP_MIN_VERSION_CODE = 866607211L

  fun doesAlexaAppSupportAppToApp(context: Context): Boolean {
    return try {
      // Throws NameNotFoundException when the Alexa app isn't installed.
      val packageInfo = context.packageManager.getPackageInfo(ALEXA_PACKAGE_NAME, 0)
      // getLongVersionCode also counts versionCodeMajor, so the full long code is compared; an
      // equal code is not newer.
      PackageInfoCompat.getLongVersionCode(packageInfo) > APP_TO_APP_MIN_VERSION_CODE
    } catch (e: PackageManager.NameNotFoundException) {
      // Without the Alexa app installed, app-to-app links count as unsupported.
      false
    }
  }
}
