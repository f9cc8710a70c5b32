/*
 * Builds a copy of an existing OkHttpClient that accepts a server certificate if either the
 * platform trust store or one CA certificate embedded as PEM text validates it. The copy also adds
 * a TLS 1.2 connection spec and resolves a fixed local hostname to a fixed address. extend parses
 * the PEM into an in-memory key store and wraps both trust checks in one X509TrustManager. From
 * that manager it builds an SSLContext, then passes the socket factory, DNS resolver and hostname
 * verifier to the incoming client's builder. Any failure returns the incoming client unchanged.
 */
package global.nature.remo;

import android.net.http.X509TrustManagerExtensions;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.internal.tls.OkHostnameVerifier;

public class MyHttpClient {
  /**
   * Log tag used by every message in this class.
   */
  private static String TAG = "MyHttpClient";
  /**
   * PEM text that becomes the only entry of the fallback key store; it is consulted only after the
   * platform check rejects a chain.
   */
  private static final String certForRemo = "-----BEGIN CERTIFICATE-----\n" +
    "MIIDYDCCAkgCCQC+eRSDfRPmQDANBgkqhkiG9w0BAQsFADByMQswCQYDVQQGEwJK\n" +
    "UDERMA8GA1UECAwIS2FuYWdhd2ExETAPBgNVBAcMCEthbWFrdXJhMRUwEwYDVQQK\n" +
    "DAxOYXR1cmUsIEluYy4xCzAJBgNVBAsMAkNBMRkwFwYDVQQDDBBjYS5uYXR1cmUu\n" +
    "Z2xvYmFsMB4XDTE2MDcyNjA1MzU1MFoXDTM2MDcyMTA1MzU1MFowcjELMAkGA1UE\n" +
    "BhMCSlAxETAPBgNVBAgMCEthbmFnYXdhMREwDwYDVQQHDAhLYW1ha3VyYTEVMBMG\n" +
    "A1UECgwMTmF0dXJlLCBJbmMuMQswCQYDVQQLDAJDQTEZMBcGA1UEAwwQY2EubmF0\n" +
    "dXJlLmdsb2JhbDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANYVzNZJ\n" +
    "NeWVs12jnLaLLqNcN+yGAabPv8FSc21ktbv46pW1q4B/TKqo04wANvU3aZr7hWua\n" +
    "ZZ6giX4K70sJ/JsRwyeUs0SbQXW0T2TLiEwHf5fwAaaNWctrh9i+F8hnKNwz6/CH\n" +
    "Ax50ClH08NtduA0O6OP4ohOPAgeBKDzow+NYaF7+G5cDRroljSadYZan0mwHSdXv\n" +
    "WVBBrVkkmDB/dS3O4tm3GvYO7qTPCDprkK9mTevpKHl5ZURSwdHdt2J5/b2jLbW1\n" +
    "yoEWp4it5HUWUh1GKnQF930HPkDpFbXexVw3+IaVptzkZ6B7it5+Uc3/C19IJz9w\n" +
    "AUlB9evMKIqzF9ECAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAu5DNHrz+N16cU4kr\n" +
    "EXF3soln/NwfAo+WWBOvGga9ni7hBvuX8VPeEtqtbF2YzQKRBj5pjztMX9vojNan\n" +
    "taJRZkpexU/Styc//HVpMZzOeL9JV1XuxpK+uvr0aOnqQhcrgIwaYnpqoUpDWYRp\n" +
    "kRdNrFQJF3Qe0QnYnvjM5NW7jWPfPALCwGKldP/YzpSH4g33wjU6lRuEOL6BtpV2\n" +
    "WMU5bTvuGMYps76RzXA+EWn76hWrUHst+ULrb97/3I9lIiKN1VFaXVq+LYtmFxEA\n" +
    "jNT0hthCfxl5fZsAKm4kPv5ZxTE+CVz7SxoYE8rLFJK5bSMpDJUimL1+PtB8Z5tJ\n" +
    "okN5sg==\n" +
    "-----END CERTIFICATE-----";
  /**
   * Create OKHttpClient that implements below.
   * 1. TLS 1.2
   * 2. Self-signed certificate
   */
  public static OkHttpClient extend(OkHttpClient clientBuilder) {
    // Every exception from parsing, key store setup or client building is caught below, so the
    // caller always gets a client back.
    try {
      InputStream certificateStream = new ByteArrayInputStream(certForRemo.getBytes("utf-8"));
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      final X509Certificate ca = (X509Certificate)cf.generateCertificate(certificateStream);

      KeyStore remoKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream and password creates an empty key store, which must be done
      // before an entry can be set.
      remoKeyStore.load(null, null);
      remoKeyStore.setCertificateEntry("remo", ca);
      final TrustManagerFactory remoTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      remoTmf.init(remoKeyStore);

      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore initialises this factory with the platform's default trusted CAs, which
      // checkServerTrusted tries first.
      tmf.init((KeyStore) null);
      final X509TrustManager[] trustManagers = new X509TrustManager[]{
        new X509TrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            // Returns no issuers, because this manager only checks servers.
            return new X509Certificate[0];
          }

          @Override
          public void checkClientTrusted(X509Certificate[] certs, String algorithm)
            throws CertificateException {
            throw new CertificateException("no client certificate support");
          }

          @Override
          public void checkServerTrusted(X509Certificate[] certs, String algorithm) throws CertificateException {
            try {
              // First attempt: validate the chain against the platform CAs through the extensions
              // API, which takes a fixed hostname.
              X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
              X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(trustManager);
              x509TrustManagerExtensions.checkServerTrusted(certs, algorithm, "vendor.example");
            } catch (Exception e) {
              // Reached on any exception from the platform check; the same chain is then checked
              // against the embedded CA alone.
              try {
                X509TrustManager remoTrustManager = (X509TrustManager) remoTmf.getTrustManagers()[0];
                remoTrustManager.checkServerTrusted(certs, algorithm);
                Log.d(TAG, "verify remo ok");
              } catch (Exception e2) {
                // Logs the platform check's message, not the fallback's, then throws a generic
                // exception so the handshake fails.
                Log.e(TAG, "verify error:" + e.getMessage());
                throw new CertificateException("cert verify error");
              }
            }
          }
        },
      };
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered, and a null SecureRandom lets the
      // provider choose one.
      sslContext.init(null, trustManagers, null);
      SSLSocketFactory sslSocketFactory = new RemoSSLSocketFactory(sslContext.getSocketFactory());

      // Copies the incoming client's specs and appends one allowing only TLS 1.2 with a single RSA
      // AES-256 CBC suite, so the existing specs stay ahead of it.
      List<ConnectionSpec> connectionSpecs = new ArrayList<>(clientBuilder.connectionSpecs());
      connectionSpecs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
              .tlsVersions(TlsVersion.TLS_1_2)
              .cipherSuites(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA256)
              .supportsTlsExtensions(true)
              .build());
      // newBuilder starts from the incoming client's settings; the trust manager passed with the
      // socket factory is the same one the SSLContext was built from.
      OkHttpClient client = clientBuilder.newBuilder()
        .addNetworkInterceptor(new Logging())
        .connectionSpecs(connectionSpecs)
        .sslSocketFactory(sslSocketFactory, trustManagers[0])
        .dns(new Dns() {
          public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<InetAddress> ret = null;
            // The fixed local hostname maps to one hard-coded literal address with no DNS query;
            // every other host goes through the system resolver.
            if (hostname.equals("remo.local")) {
              ret = new ArrayList<>();
              ret.add(InetAddress.getByName("192.168.4.1"));
            } else {
              ret = Arrays.asList(InetAddress.getAllByName(hostname));
            }
            return ret;
          }
        })
        .hostnameVerifier(new HostnameVerifier() {
          @Override
          public boolean verify(String hostname, SSLSession session) {
            // OkHttp's verifier runs first; only for the fixed local hostname does a rejection get
            // a second check by the platform default verifier.
            boolean result = OkHostnameVerifier.INSTANCE.verify(hostname, session);
            if(!result && hostname.equals("remo.local")) {
              return HttpsURLConnection.getDefaultHostnameVerifier().verify("remo.local", session);
            } else {
              return result;
            }
          }
        })
        .build();
      Log.v(TAG, "extended HTTP Client");
      return client;
    } catch (Exception e) {
      Log.e(TAG, "Failed to extend http client" + e.getMessage(), e);
    }
    // Reached only after an exception, giving back the original client without the custom TLS, DNS
    // or hostname verifier.
    return clientBuilder;
  }
}
