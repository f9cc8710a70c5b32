// Stand-in for com.kazakago.cryptore (not served by any registry here): a small working
// replacement with only the members this app calls. It really encrypts with RSA
// ("RSA/ECB/PKCS1Padding", 2048-bit keys). The Android key store the real library stands on is
// not available under Robolectric, so each alias gets a JVM-generated key pair that is kept in a
// process-wide map: a value encrypted by one Cryptore decrypts with any other of the same alias,
// for the life of the process (keys are not persisted across processes). PKCS#1 v1.5 with a
// 2048-bit key limits one plaintext to 245 bytes; the app stores only short strings.
package com.kazakago.cryptore

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher

enum class CipherAlgorithm {
    RSA
}

class EncryptResult(val bytes: ByteArray)

class DecryptResult(val bytes: ByteArray)

class Cryptore private constructor(private val keyStoreAlias: String) {

    class Builder(
        val keyStoreAlias: String,
        val algorithm: CipherAlgorithm = CipherAlgorithm.RSA
    ) {
        /** Accepted for the caller's sake; the JVM key pairs need no Context. */
        var context: Context? = null

        /** RSA is the only algorithm, so [algorithm] selects nothing further. */
        fun build(): Cryptore = Cryptore(keyStoreAlias)
    }

    fun encrypt(plainByte: ByteArray): EncryptResult {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyPair().public)
        return EncryptResult(cipher.doFinal(plainByte))
    }

    fun decrypt(encryptedByte: ByteArray): DecryptResult {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, keyPair().private)
        return DecryptResult(cipher.doFinal(encryptedByte))
    }

    /**
     * Unlike an Android key store pair, a pair made here ends with the process, so stored
     * ciphertext no longer decrypts.
     */
    private fun keyPair(): KeyPair = keyPairs.computeIfAbsent(keyStoreAlias) {
        KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_SIZE) }.generateKeyPair()
    }

    private companion object {
        const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        const val KEY_SIZE = 2048

        /** Key pairs by alias, shared by every Cryptore in the process. */
        val keyPairs = ConcurrentHashMap<String, KeyPair>()
    }
}
