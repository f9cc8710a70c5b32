/*
 * Stores string values as Base64 ciphertext in SharedPreferences, using RSA-based Cryptore
 * instances. One process-wide instance, reached through getInstance, keeps one Cryptore per key
 * store alias. Callers obtain a store first and pass it to encrypt before writing or to decrypt
 * after reading.
 */
package global.nature.remo

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import com.kazakago.cryptore.CipherAlgorithm
import com.kazakago.cryptore.Cryptore

/**
 * 核となる暗号化、SharedPreference 操作のクラス。
 * コンテキストは外部から設定させている
 */
class SecureStorageImpl(val applicationContext: Context) {
    /**
     * Cache keyed by key store alias: each alias builds its Cryptore once, and later setupStore
     * calls return the same object.
     */
    val stores = mutableMapOf<String, Cryptore>()

    fun setupStore(keyStoreAlias: String): Cryptore {
        stores[keyStoreAlias]?.let {
            return it
        }

        val cryptore = Cryptore.Builder(
                keyStoreAlias = keyStoreAlias,
                algorithm = CipherAlgorithm.RSA
        ).apply {
            context = this@SecureStorageImpl.applicationContext
        }.build()
        stores[keyStoreAlias] = cryptore
        return cryptore
    }

    fun prefs(sharedPreferencesName: String): SharedPreferences {
        return applicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    }

    fun decrypt(store: Cryptore, str: String): String {
        // Reverses encrypt: the Base64 text becomes ciphertext bytes, RSA decrypts them, and the
        // plain bytes become a String in the default charset.
        val bytes = Base64.decode(str, Base64.DEFAULT)
        val decrypted = store.decrypt(bytes)
        return String(decrypted.bytes)
    }

    fun encrypt(store: Cryptore, str: String): String {
        val encrypted = store.encrypt(str.toByteArray())
        return Base64.encodeToString(encrypted.bytes, Base64.DEFAULT)
    }

    companion object {
        private var instance: SecureStorageImpl? = null
        fun getInstance(applicationContext: Context): SecureStorageImpl {
            instance?.let {
                return it
            }

            // The second check inside the lock stops two threads that both passed the unlocked
            // check from creating separate instances; the first caller's context is the one kept.
            return synchronized(SecureStorageImpl) {
                instance?.let {
                    return it
                }
                val impl = SecureStorageImpl(applicationContext)
                instance = impl
                impl
            }
        }
    }
}
