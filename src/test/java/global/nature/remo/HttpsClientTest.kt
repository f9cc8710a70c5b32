/*
 * Tests the two HTTPS paths to the device. The first is MyNativeHttpsClientModule posting to
 * DeviceHttpsServer. The second is the OkHttp client inside Networking, checked for its name
 * lookup, its TLS 1.2 spec and sockets, and for trusting the key in the test trust store but not a
 * newly generated one.
 */
package global.nature.remo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.NetworkingModule
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import global.nature.remo.standin.DeviceHttpsServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.Security

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

import okhttp3.CipherSuite
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpsClientTest {
  private val pass = "changeit".toCharArray()
  private fun keys(file: String) = KeyStore.getInstance("PKCS12").apply { File(file).inputStream().use { load(it, pass) } }
  /**
   * A getter, so each use loads the store named by javax.net.ssl.trustStore again.
   */
  private val standin get() = keys(System.getProperty("javax.net.ssl.trustStore"))

  @Test
  fun nativeClientPostsToTheDevice() {
    val module = module<MyNativeHttpsClientModule>()
    // The device is no Android: its stand-in's TLS (SunJSSE) runs without the sandbox's Conscrypt.
    Security.removeProvider("Conscrypt")
    assertEquals(true, RecordingPromise().also(module::useOpenssl).value)
    DeviceHttpsServer(standin, pass).use { server ->
      server.start()
      fun post(url: String, body: String) =
        RecordingPromise().also { module.post(url, "Accept: application/json\n", body, JavaOnlyMap(), it) }.await()
      val ok = post("https://127.0.0.1:${server.port}/", "ssid=Home&pass=x")
      // A post with form fields resolves with an empty data map, while the next post, with an
      // empty body, is rejected.
      assertEquals(0, ((ok.value as ReadableMap).getMap("data"))!!.toHashMap().size)
      assertTrue(post("https://127.0.0.1:${server.port}/", "").rejected)
    }
    // Binds a free port and closes it at once, so nothing is likely to listen there and the post
    // should fail to connect.
    val closed = ServerSocket(0).use { it.localPort }
    assertTrue(RecordingPromise().also { module.post("https://127.0.0.1:$closed/", "", "a=b", JavaOnlyMap(), it) }.await().rejected)
  }

  @Test
  fun networkingUsesTheDeviceClient() {
    val networking = nativeModules()["Networking"] as NetworkingModule
    // Read by reflection, so the checks below see the client the module actually holds.
    val client = NetworkingModule::class.java.getDeclaredField("mClient").apply { isAccessible = true }.get(networking) as OkHttpClient
    // The client's Dns must resolve the device hostname to exactly this one address.
    assertEquals(listOf(InetAddress.getByName("192.168.4.1")), client.dns.lookup("remo.local"))
    // At least one connection spec must allow TLS 1.2 together with this CBC cipher suite.
    assertTrue(client.connectionSpecs.any {
      it.tlsVersions.orEmpty().contains(TlsVersion.TLS_1_2) && it.cipherSuites.orEmpty().contains(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA256)
    })
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val tls = client.sslSocketFactory.createSocket(Socket(server.inetAddress, server.localPort), "localhost", server.localPort, true)
      assertTrue((tls as SSLSocket).enabledProtocols.contains("TLSv1.2"))
      tls.close()
    }

    // Deleted at once so that keytool creates the keystore at this path itself.
    val throwaway = File.createTempFile("throwaway", ".p12").apply { delete(); deleteOnExit() }
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    // Generates a self-signed RSA key for localhost that the test trust store does not contain.
    ProcessBuilder(keytool, "-genkeypair", "-alias", "x", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-ext", "san=dns:localhost", "-storetype", "PKCS12", "-keystore", throwaway.path, "-storepass", "changeit")
      .start().waitFor()
    fun get(keyStore: KeyStore): Int {
      val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, pass) }
      server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
      // Every request gets 204, and -1 tells HttpServer there is no response body.
      server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
      server.start()
      try {
        return client.newCall(Request.Builder().url("https://localhost:${server.address.port}/").build()).execute().use { it.code }
      } finally {
        server.stop(0)
      }
    }
    assertEquals(204, get(standin))
    // The certificate from the newly generated keystore is not trusted, so the handshake fails
    // with an SSLException.
    assertTrue(runCatching { get(keys(throwaway.path)) }.exceptionOrNull() is SSLException)
  }
}
