/*
 * Saves and reads one id and password pair through the AndroidX Credential Manager for JavaScript
 * callers. Both bridge methods need the current activity, which is passed to the manager calls.
 * When the activity or a required field is missing, they resolve true and do nothing else. The
 * work runs in a GlobalScope coroutine that switches to the IO dispatcher. Saving resolves true.
 * Reading resolves a map whose fields are null when no credential is stored or the user cancels.
 * Any other error rejects the promise.
 */
package global.nature.remo

import android.app.Activity
import android.util.Log

import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteBAuthStoreModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  val TAG = "RouteBAuthStoreModule"
  @ReactMethod
  fun saveCredential(credential: ReadableMap, promise: Promise) {
    // A missing id or password is logged and resolved as true, so the caller sees success although
    // nothing is saved.
    val id = credential.getString("id")
      ?: run {
        Log.d(
          TAG,
          "The credential of saveCredential does not contain an id. Probably a bug in the program."
        )
        promise.resolve(true)
        return
      }

    val password = credential.getString("password")
      ?: run {
        Log.d(
          TAG,
          "The credential of saveCredential does not contain an password. Probably a bug in the program."
        )
        promise.resolve(true)
        return
      }
    val activityContext = reactApplicationContext.currentActivity
      ?: run {
        Log.d(TAG, "unexpected state. activityContext must be non null")
        promise.resolve(true)
        return
      }

    // The launch returns at once; the promise settles when the coroutine finishes, and any failure
    // from the save rejects it with the exception.
    GlobalScope.launch {
      try {
        asyncSaveCredential(activityContext, id, password)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun getCredential(promise: Promise) {
    // Without an activity, this resolves true rather than a map.
    val activityContext = reactApplicationContext.currentActivity
      ?: run {
        Log.d(TAG, "unexpected state. activityContext must be non null")
        promise.resolve(true)
        return
      }

    GlobalScope.launch {
      try {
        val credential = asyncGetCredential(activityContext)
        val map = Arguments.createMap()
        // With a null credential, both keys are still written, holding null.
        map.putString("id", credential?.id)
        map.putString("password", credential?.password)
        promise.resolve(map)
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  private suspend fun asyncSaveCredential(activityContext: Activity, id: String, password: String) {
    return withContext(Dispatchers.IO) {
      val credentialManager = CredentialManager.create(activityContext)

      try {
        val request = CreatePasswordRequest(id = id, password = password)
        credentialManager.createCredential(activityContext, request)
      } catch (e: Exception) {
        // Logged and then rethrown, so saveCredential rejects.
        Log.d(TAG, e.message.toString())
        throw e
      }
    }
  }

  private suspend fun asyncGetCredential(activityContext: Activity): PasswordCredential? {
    return withContext(Dispatchers.IO) {
      val credentialManager = CredentialManager.create(activityContext)
      val getPasswordOption = GetPasswordOption()

      try {
        val getCredRequest = GetCredentialRequest(
          listOf(getPasswordOption)
        )
        val result = credentialManager.getCredential(
          activityContext,
          getCredRequest
        )
        // A credential that is not a password credential also yields null through the safe cast.
        return@withContext result.credential as? PasswordCredential
      } catch (e: Exception) {
        Log.d(TAG, e.message.toString())
        // Missing and cancelled lookups become null instead of errors, so getCredential resolves
        // with null fields rather than rejecting.
        if (e is NoCredentialException || e is GetCredentialCancellationException) {
          // Expected in the case of "there is no credential to return"
          null
        } else {
          // Others are unexpected failures.
          throw e
        }
      }
    }
  }

  @ReactMethod
  override fun getName(): String {
    return "RouteBAuthStoreModule"
  }
}
