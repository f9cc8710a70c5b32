/*
 * Exposes encrypted key-value storage to React Native JavaScript as the native module
 * "SecureStorage". Each bridge method reads the SharedPreferences file name from its options map,
 * and reads and writes also read the key store alias. Each delegates to the shared
 * SecureStorageImpl and settles the promise: resolve on success, or reject with the caught
 * exception. Values are encrypted before storing and decrypted after loading; removal and key
 * listing never call setupStore, so they need no alias.
 */
package global.nature.remo

import android.content.SharedPreferences
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.kazakago.cryptore.Cryptore

class SecureStorageModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    val TAG = "SecureStorageModule"
    override fun getName() = "SecureStorage"

    @ReactMethod
    fun getItem(key: String, options: ReadableMap, promise: Promise) {
        try {
            val store = setupStore(options)
            val sharedPref = prefs(options)
            // A missing key yields null, which is resolved as is rather than passed to decrypt.
            val encrypted = sharedPref.getString(key, null)
            if (encrypted == null) {
                promise.resolve(encrypted)
            } else {
                val decrypted = decrypt(store, encrypted)
                promise.resolve(decrypted)
            }
        } catch (e: Exception) {
            Log.d(TAG, "getItem failed:", e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun setItem(key: String, value: String, options: ReadableMap, promise: Promise) {
        try {
            val store = setupStore(options)
            val sharedPref = prefs(options)
            val encrypted = encrypt(store, value)
            // commit writes synchronously, so the ciphertext is on disk before the promise
            // resolves.
            sharedPref.edit().putString(key, encrypted).commit()
            promise.resolve(null)
        } catch (e: Exception) {
            Log.d(TAG, "setItem failed:", e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun removeItem(key: String, options: ReadableMap, promise: Promise) {
        try {
            val sharedPref = prefs(options)
            // apply changes the in-memory map at once and writes the file in the background, so
            // the promise can resolve before the disk write finishes.
            sharedPref.edit().remove(key).apply()
            promise.resolve(null)
        } catch (e: Exception) {
            Log.d(TAG, "removeItem failed:", e)
            promise.reject(e)
        }
    }

    @ReactMethod
    fun getAllKeys(options: ReadableMap, promise: Promise) {
        try {
            val sharedPref = prefs(options)
            val writableArray = WritableNativeArray()
            // Lists every key in the named preferences file, whether or not setItem wrote it, and
            // returns only names, never values.
            for (key in sharedPref.all.keys) {
                writableArray.pushString(key)
            }
            promise.resolve(writableArray)
        } catch (e: Exception) {
            Log.d(TAG, "getAllItems failed:", e)
            promise.reject(e)
        }
    }

    private fun setupStore(options: ReadableMap): Cryptore {
        // A null alias throws IllegalArgumentException, which the calling bridge method catches
        // and turns into a rejected promise.
        val keyStoreAlias = options.getString("keyStoreAlias")
                ?: throw IllegalArgumentException("keyStoreAlias is required")
        return SecureStorageImpl.getInstance(reactApplicationContext.applicationContext).setupStore(keyStoreAlias)
    }

    private fun prefs(options: ReadableMap): SharedPreferences {
        val sharedPreferencesName = options.getString("sharedPreferencesName")
                ?: throw IllegalArgumentException("sharedPreferencesName is required")
        return SecureStorageImpl.getInstance(reactApplicationContext.applicationContext).prefs(sharedPreferencesName)
    }

    private fun decrypt(store: Cryptore, str: String): String {
        return SecureStorageImpl.getInstance(reactApplicationContext.applicationContext).decrypt(store, str)
    }

    private fun encrypt(store: Cryptore, str: String): String {
        return SecureStorageImpl.getInstance(reactApplicationContext.applicationContext).encrypt(store, str)
    }
}
