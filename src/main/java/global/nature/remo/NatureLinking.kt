/*
 * Opens an Alexa app-to-app URL for JavaScript callers: when AlexaAppUtil reports no support, the
 * promise is rejected; otherwise a view intent for the URL is started and the promise resolves
 * with null.
 */
package global.nature.remo

import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NatureLinking(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  @ReactMethod
  fun openAlexaURL(url: String, promise: Promise) {
    if (!AlexaAppUtil.doesAlexaAppSupportAppToApp(reactApplicationContext)) {
      // check if Alexa app supports App to App
      promise.reject("fail", "alexa app is not exist or lower version");
      return;
    }

    val intent = getAppToAppIntent(url)
    reactApplicationContext.startActivity(intent);
    promise.resolve(null);
  }

  private fun getAppToAppIntent(appToAppUrl: String): Intent {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appToAppUrl))
    // The new-task flag is needed because the activity is started from the application context,
    // not from an activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    return intent
  }

  @ReactMethod
  override fun getName(): String {
    return "NatureLinking"
  }
}
