// Stand-in for the push-notification analytics server that the manifest's pns_endpoint names (the
// real one can't be had here). It listens on 127.0.0.1 only. POST /events takes a
// NotificationReceived event signed with HMAC-SHA256 of the body under the shared secret (header
// x-cloud-signature): it answers 202 when the signature and the event type hold, 401 otherwise;
// other paths answer 404. It keeps the body of every request it got. GET /images/<name> serves that file from
// the folder it was given.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PushAnalyticsServer implements AutoCloseable {

    /** The bodies of the requests that the server got. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String secret;
    private final File images;
    private final HttpServer server;

    public PushAnalyticsServer(String secret, File images) throws IOException {
        this.secret = secret;
        this.images = images;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = new byte[0];
        int status = 404;
        if (path.startsWith("/images/")) {
            File file = new File(images, new File(path).getName());
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
                status = 200;
            }
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            String signature = exchange.getRequestHeaders().getFirst("x-cloud-signature");
            received.add(text);
            if (path.equals("/events")) {
                status = sign(body).equals(signature) && isNotificationReceived(text) ? 202 : 401;
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String sign(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isNotificationReceived(String body) {
        try {
            return "NotificationReceived".equals(new JSONObject(body).getString("eventType"));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
