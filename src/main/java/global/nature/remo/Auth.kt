/*
 * Gson target for the decrypted auth record; accessToken may be null.
 */
package global.nature.remo

internal data class Auth constructor(val accessToken: String?)
