/*
 * Reads the saved auth entry from the named preferences, decrypts it with the store set up under
 * the given alias, parses the JSON into Auth and returns its access token with one character
 * trimmed from each end.
 */
package global.nature.remo

import android.content.Context
import com.google.gson.GsonBuilder
import com.kazakago.cryptore.Cryptore

fun getAccessToken(context: Context): String? {
    val app = context.applicationContext

    val secureStorage = SecureStorageImpl.getInstance(app) // Get Singleton Instance.
    val cryptore: Cryptore = secureStorage.setupStore("key")
    val key = "persist:auth"
    val sharedPref = secureStorage.prefs("global.nature.Remo")
    // A missing entry returns null before any decryption is tried.
    val value = sharedPref.getString(key, null) ?: return null
    val authString = secureStorage.decrypt(cryptore, value)
    val gson = GsonBuilder().create()
    val auth = gson.fromJson(authString, Auth::class.java)
    // Two characters or fewer would leave nothing after trimming, so the token counts as absent; a
    // four-character "ab" with its quotes yields ab.
    return if (auth.accessToken == null || auth.accessToken.length <= 2) {
        null
    } else {
        auth.accessToken.drop(1).dropLast(1)
    }
}
