// Stand-in for the mediation SDK's backend (a server that can't be had here). Listens on
// 127.0.0.1 only. POST /init answers the configuration that the given JSON file holds for the
// request's app_key (404 for an unknown key) and keeps the request; POST /events takes a tracked
// event and keeps it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediationBackend implements AutoCloseable {
    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> inits = new CopyOnWriteArrayList<>();

    public MediationBackend(Path configurations) throws IOException, JSONException {
        JSONObject apps = new JSONObject(Files.readString(configurations));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/init", exchange -> {
            JSONObject request = read(exchange);
            inits.add(request);
            JSONObject configuration = apps.optJSONObject(request.optString("app_key"));
            answer(exchange, configuration == null ? 404 : 200, configuration == null ? "{}" : configuration.toString());
        });
        server.createContext("/events", exchange -> {
            events.add(read(exchange));
            answer(exchange, 200, "{}");
        });
        server.start();
    }

    /** The base URL that the SDK's meta-data takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The events tracked so far, in the order they came. */
    public List<JSONObject> events() {
        return events;
    }

    /** The initialization requests (the SDK's settings) so far, in the order they came. */
    public List<JSONObject> inits() {
        return inits;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
