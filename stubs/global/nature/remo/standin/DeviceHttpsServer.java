// Stand-in for the device's set-up HTTPS endpoint (the device is not on this machine).
package global.nature.remo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Serves HTTPS on 127.0.0.1 with TLS 1.2 and TLS_RSA_WITH_AES_256_CBC_SHA256 only, like the
 * device. A POST with a non-empty body gets 200 and "{}"; anything else 400.
 */
public final class DeviceHttpsServer implements AutoCloseable {
    public static final String PROTOCOL = "TLSv1.2";
    public static final String CIPHER_SUITE = "TLS_RSA_WITH_AES_256_CBC_SHA256";

    private final HttpsServer server;

    public DeviceHttpsServer(KeyStore keyStore, char[] password) throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance(PROTOCOL);
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setProtocols(new String[] {PROTOCOL});
                ssl.setCipherSuites(new String[] {CIPHER_SUITE});
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", DeviceHttpsServer::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The body is only checked for length, and its content is never parsed.
        boolean ok = exchange.getRequestMethod().equals("POST")
                && exchange.getRequestBody().readAllBytes().length > 0;
        byte[] body = (ok ? "{}" : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(ok ? 200 : 400, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
