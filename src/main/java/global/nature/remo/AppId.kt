/*
 * Keeps a random UUID as the app's identifier in private shared preferences, creating it on first
 * request so that later calls return the same value.
 */
package global.nature.remo

import android.content.Context
import java.util.UUID

private const val PREF_APP_ID_KEY: String = "app_id"
private const val PREFS_NAME: String = "global.nature.remo"

private fun writeAppId(context: Context, appId: String) {

    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(PREF_APP_ID_KEY, appId)
    // commit writes synchronously, so the new id is stored before createOrGetAppID returns it.
    editor.commit()
}

fun createOrGetAppID(context: Context): String {

    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val id = prefs.getString(PREF_APP_ID_KEY, null)

    if (id != null) {
        return id
    }
    val newId = UUID.randomUUID().toString()
    writeAppId(context, newId)
    return newId
}
