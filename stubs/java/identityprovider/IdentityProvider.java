// Stand-in for the OAuth / OpenID Connect identity provider that dk.jaltator.oauth.OAuth signs in
// with: an https server on 127.0.0.1 (certificate: the key store named by javax.net.ssl.keyStore,
// made by build/prepare.sh) serving the discovery document, an authorization endpoint that signs in
// the given account and redirects back with a code, and a token endpoint that issues tokens for the
// codes and refresh tokens it issued and refuses others. Its issuer() is the URI callers pass.
package identityprovider;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class IdentityProvider {
    private final HttpsServer server;
    private final String account;
    /** What each issued code and refresh token was granted to: client id and nonce. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();

    public IdentityProvider(String account) throws Exception {
        this.account = account;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/.well-known/openid-configuration", exchange -> send(exchange, 200, String.format(
                "{\"issuer\":\"%1$s\",\"authorization_endpoint\":\"%1$s/authorize\",\"token_endpoint\":\"%1$s/token\","
                        + "\"jwks_uri\":\"%1$s/jwks\",\"response_types_supported\":[\"code\"],"
                        + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"none\"]}",
                issuer())));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String issuer() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * This stub signs in its one account at once, with no login page, and accepts any client_id
     * and redirect_uri, whereas an OpenID provider authenticates the user and checks the client's
     * registered redirects.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {query.get("client_id"), query.get("nonce")});
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(query.get("state"), UTF_8));
        send(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String refreshToken = form.get("refresh_token");
        // The token request's client_id and redirect_uri are not compared with the grant here, as
        // an OpenID provider would do.
        String[] grant = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.get("code"))
                : "refresh_token".equals(form.get("grant_type")) ? refreshTokens.get(refreshToken) : null;
        if (grant == null) {
            send(exchange, 400,
                    "{\"error\":\"invalid_grant\",\"error_description\":\"not a code or refresh token issued here\"}");
            return;
        }
        if (refreshToken == null) {
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
        }
        long now = System.currentTimeMillis() / 1000;
        String claims = String.format("{\"iss\":\"%s\",\"sub\":\"%s\",\"aud\":\"%s\",\"iat\":%d,\"exp\":%d,\"nonce\":\"%s\"}",
                issuer(), account, grant[0], now, now + 3600, grant[1]);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The ID token is unsigned here ("alg" none, empty signature part), whereas providers sign
        // it with a key published at jwks_uri, and this server serves nothing at that path.
        String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes(UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(UTF_8)) + ".";
        send(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"%s\",\"id_token\":\"%s\"}", UUID.randomUUID(), refreshToken, idToken));
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
