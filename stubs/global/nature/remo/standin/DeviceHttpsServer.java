// Stand-in for the Remo device's set-up HTTPS endpoint (the device is not on this machine).
package global.nature.remo.standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Serves HTTPS on 127.0.0.1 with TLS 1.2 and TLS_RSA_WITH_AES_256_CBC_SHA256 only, like the
 * device. A POST with a non-empty body (Content-Length > 0) gets 200 and "{}"; anything else 400.
 * Connections are handled one at a time on a background daemon thread.
 */
public final class DeviceHttpsServer implements AutoCloseable {
    public static final String PROTOCOL = "TLSv1.2";
    public static final String CIPHER_SUITE = "TLS_RSA_WITH_AES_256_CBC_SHA256";

    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final int READ_TIMEOUT_MILLIS = 10_000;

    private final SSLContext context;
    private SSLServerSocket serverSocket;
    private Thread thread;

    public DeviceHttpsServer(KeyStore keyStore, char[] password) throws GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        context = SSLContext.getInstance(PROTOCOL);
        context.init(kmf.getKeyManagers(), null, null);
    }

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        socket.setEnabledProtocols(new String[] {PROTOCOL});
        socket.setEnabledCipherSuites(new String[] {CIPHER_SUITE});
        serverSocket = socket;
        thread = new Thread(() -> acceptLoop(socket), "DeviceHttpsServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized int getPort() {
        if (serverSocket == null) {
            throw new IllegalStateException("not started");
        }
        return serverSocket.getLocalPort();
    }

    @Override
    public synchronized void close() throws IOException {
        if (serverSocket == null) {
            return;
        }
        serverSocket.close();
        try {
            thread.join(READ_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void acceptLoop(SSLServerSocket server) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                client.setSoTimeout(READ_TIMEOUT_MILLIS);
                handle(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // A failed handshake or a broken connection only ends that connection.
            }
        }
    }

    private static void handle(InputStream in, OutputStream out) throws IOException {
        String[] lines = readHeader(in).split("\r\n");
        long contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    contentLength = Long.parseLong(lines[i].substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    contentLength = -1;
                }
            }
        }
        boolean ok = lines[0].startsWith("POST ") && contentLength > 0
                && in.readNBytes((int) Math.min(contentLength, Integer.MAX_VALUE)).length == contentLength;
        String body = ok ? "{}" : "";
        String response = (ok ? "HTTP/1.1 200 OK" : "HTTP/1.1 400 Bad Request") + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + body.length() + "\r\n"
                + "Connection: close\r\n\r\n" + body;
        out.write(response.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Reads up to and including the blank line; returns the header without it. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0 || header.size() >= MAX_HEADER_BYTES) {
                throw new IOException("incomplete request header");
            }
            header.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = header.toString(StandardCharsets.ISO_8859_1);
        return text.substring(0, text.length() - 4);
    }

    /** Runs the server by hand: java ... DeviceHttpsServer target/standin/standin.p12 [password]. */
    public static void main(String[] args) throws Exception {
        char[] password = (args.length > 1 ? args[1] : "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        try (DeviceHttpsServer server = new DeviceHttpsServer(keyStore, password)) {
            server.start();
            System.out.println("listening on https://127.0.0.1:" + server.getPort() + "/");
            Thread.currentThread().join();
        }
    }
}
