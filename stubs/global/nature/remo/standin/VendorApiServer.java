// Stands in for the vendor's forecast API (app-api.vendor.example), which is not reachable here.
package global.nature.remo.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves GET /1/kouiki/daily?date=yyyy-MM-dd&area=n over HTTPS on 127.0.0.1 from a data file
 * {"dr_kouiki_reserve_rates": [rows]}, read at each request: it answers the rows whose area is the
 * asked area and whose target_time starts with the asked date. Other requests get 400 or 404.
 */
public final class VendorApiServer implements AutoCloseable {
    /** A received request: its URI and headers. */
    public record Request(URI uri, Headers headers) {}

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Path data;
    private final HttpsServer server;

    public VendorApiServer(int port, Path data, Path keyStore, char[] password) throws Exception {
        this.data = data;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/1/kouiki/daily", this::daily);
        server.start();
    }

    private void daily(HttpExchange exchange) throws IOException {
        // Every request is recorded here before any check, including those answered 400.
        requests.add(new Request(exchange.getRequestURI(), exchange.getRequestHeaders()));
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String date = query.get("date");
        String area = query.get("area");
        byte[] body = new byte[0];
        int status = 400;
        if (exchange.getRequestMethod().equals("GET") && date != null && area != null && area.matches("\\d+")) {
            JsonArray rows = new JsonArray();
            JsonObject all = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            for (JsonElement row : all.getAsJsonArray("dr_kouiki_reserve_rates")) {
                JsonObject r = row.getAsJsonObject();
                // Area is compared as a number, so area=07 finds rows whose area is 7.
                if (r.get("area").getAsInt() == Integer.parseInt(area)
                        && r.get("target_time").getAsString().startsWith(date)) {
                    rows.add(r);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("dr_kouiki_reserve_rates", rows);
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
