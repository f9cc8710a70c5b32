/*
 * Exercises SecureStorageModule and CryptoModule through awaited RecordingPromise objects. Items
 * are set, read, listed and removed under an options map that names a key store alias and a
 * preferences file. getAccessToken is then checked against what the module stored. The crypto test
 * round-trips a hex payload through AES and checks the shape of secureRandom's output.
 */
package global.nature.remo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageCryptoTest {
  private fun call(f: (Promise) -> Unit) = RecordingPromise().also(f).await()
  /**
   * getAllKeys resolves with a ReadableArray; a set makes the check ignore key order.
   */
  private fun keys(p: RecordingPromise) = (p.value as ReadableArray).toArrayList().toSet()

  @Test
  fun secureStorageSetsGetsRemovesListsAndNeedsOptions() {
    val s = module<SecureStorageModule>()
    val opts = JavaOnlyMap.of("keyStoreAlias", "test", "sharedPreferencesName", "test.storage")
    assertFalse(call { s.setItem("a", "one", opts, it) }.rejected)
    call { s.setItem("b", "two", opts, it) }
    assertEquals("one", call { s.getItem("a", opts, it) }.value)
    assertEquals(setOf("a", "b"), keys(call { s.getAllKeys(opts, it) }))
    assertFalse(call { s.removeItem("a", opts, it) }.rejected)
    assertNull(call { s.getItem("a", opts, it) }.value)
    assertEquals(setOf("b"), keys(call { s.getAllKeys(opts, it) }))

    // Leaving out either keyStoreAlias or sharedPreferencesName makes the call reject.
    assertTrue(call { s.getItem("b", JavaOnlyMap.of("sharedPreferencesName", "test.storage"), it) }.rejected)
    assertTrue(call { s.getAllKeys(JavaOnlyMap.of("keyStoreAlias", "test"), it) }.rejected)
  }

  @Test
  fun accessTokenIsReadFromSecureStorage() {
    val s = module<SecureStorageModule>()
    val opts = JavaOnlyMap.of("keyStoreAlias", "key", "sharedPreferencesName", "global.nature.Remo")
    // Removing first makes the null check start from no stored entry.
    call { s.removeItem("persist:auth", opts, it) }
    assertNull(getAccessToken(app))
    // The accessToken field is itself a JSON string with its quotes, and getAccessToken returns
    // tok without them.
    call { s.setItem("persist:auth", """{"accessToken":"\"tok\""}""", opts, it) }
    assertEquals("tok", getAccessToken(app))
  }

  @Test
  fun cryptoRoundTripsAesAndMakesRandomHex() {
    val c = module<CryptoModule>()
    // 34 hex digits make 17 bytes, so the round trip covers input that is not a whole 16-byte AES
    // block.
    val data = "00112233445566778899AABBCCDDEEFF42"
    val key = "0F0E0D0C0B0A09080706050403020100"
    val iv = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"
    val enc = (call { c.aesEncrypt(data, key, iv, it) }.value as ReadableMap).getString("hexEncrypted")!!
    assertNotEquals(data, enc)
    assertEquals(data, (call { c.aesDecrypt(enc, key, iv, it) }.value as ReadableMap).getString("hexDecrypted"))
    // ABC, an odd number of hex digits, is rejected.
    assertTrue(call { c.aesEncrypt("ABC", key, iv, it) }.rejected)

    // 16 is boxed as java.lang.Integer for secureRandom's parameter, and the test expects 32
    // uppercase hex digits back.
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN", "CAST_NEVER_SUCCEEDS")
    val random = call { c.secureRandom(16 as Integer, it) }.value as ReadableMap
    assertTrue(Regex("[0-9A-F]{32}").matches(random.getString("hexSecureRandom")!!))
  }
}
