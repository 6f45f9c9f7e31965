/*
 * Stand-in for the identity provider (an OpenID Connect sign-in service), which can't be had here; for runs and
 * tests only. It serves https on the host it is given (this machine, 127.0.0.1, by a setting) and an ephemeral
 * port, with the TLS context that the run makes: discovery document, authorization by redirect with a code
 * (PKCE checked), token endpoint (code and refresh grants; JWT-shaped tokens signed with HS256, with an expiry,
 * made from the request), userinfo and end session. Its one user is the request's login_hint (else "user").
 */
package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignInService {
    private static final List<String> SCOPES = Arrays.asList("openid", "profile", "email", "offline_access");

    private final HttpsServer server;
    private final String issuer;
    private final long accessTokenSeconds;
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
    /** Told one line per request served: method, path, grant type (token endpoint), status. */
    private final Consumer<String> log;

    public SignInService(String host, SSLContext sslContext, long accessTokenSeconds, Consumer<String> log) throws IOException {
        this.log = log;
        random.nextBytes(key);
        this.accessTokenSeconds = accessTokenSeconds;
        server = HttpsServer.create(new InetSocketAddress(host, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
        issuer = "https://" + host + ":" + server.getAddress().getPort();
    }

    public String issuer() {
        return issuer;
    }

    /** The provider refuses every refresh token issued so far (as when the user's grant is withdrawn). */
    public void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String request = exchange.getRequestMethod() + " " + path;
        int status;
        try {
            switch (path) {
                case "/.well-known/openid-configuration":
                    status = send(exchange, 200, discovery());
                    break;
                case "/jwks":
                    // The key set is always empty: tokens are signed with HS256 under a random key
                    // made for each instance and never published, so clients cannot check
                    // signatures through it, unlike a provider that publishes its keys here.
                    status = send(exchange, 200, new JSONObject().put("keys", new JSONArray()));
                    break;
                case "/authorize":
                    status = authorize(exchange, query);
                    break;
                case "/token":
                    Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    request += " " + body.get("grant_type");
                    status = token(exchange, body);
                    break;
                case "/userinfo":
                    status = userInfo(exchange);
                    break;
                case "/end_session":
                    status = endSession(exchange, query);
                    break;
                default:
                    status = send(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (JSONException | RuntimeException e) {
            status = send(exchange, 500, new JSONObject());
        }
        log.accept(request + " " + status);
    }

    private JSONObject discovery() throws JSONException {
        return new JSONObject()
                .put("issuer", issuer)
                .put("authorization_endpoint", issuer + "/authorize")
                .put("token_endpoint", issuer + "/token")
                .put("userinfo_endpoint", issuer + "/userinfo")
                .put("end_session_endpoint", issuer + "/end_session")
                .put("jwks_uri", issuer + "/jwks")
                .put("scopes_supported", new JSONArray(SCOPES))
                .put("response_types_supported", new JSONArray().put("code"))
                .put("grant_types_supported", new JSONArray().put("authorization_code").put("refresh_token"))
                .put("subject_types_supported", new JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", new JSONArray().put("HS256"))
                .put("code_challenge_methods_supported", new JSONArray().put("S256").put("plain"));
    }

    /**
     * There is no sign-in page or consent step: a code is issued at once, and any client_id and
     * redirect_uri are accepted, where a provider checks them against the client's registration.
     */
    private int authorize(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || query.get("client_id") == null) {
            return send(exchange, 400, new JSONObject().put("error", "invalid_request"));
        }
        Map<String, String> answer = new HashMap<>();
        answer.put("state", query.get("state"));
        String scope = query.getOrDefault("scope", "");
        if (!"code".equals(query.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
        } else if (!SCOPES.containsAll(Arrays.asList(scope.split(" ")))) {
            answer.put("error", "invalid_scope");
            answer.put("error_description", "Unsupported scope in: " + scope);
        } else {
            // Codes never expire here and stay until redeemed, whereas OAuth 2.0 expects
            // short-lived codes.
            String code = newId();
            codes.put(code, new JSONObject()
                    .put("client_id", query.get("client_id"))
                    .put("redirect_uri", redirectUri)
                    .put("scope", scope)
                    .put("sub", query.getOrDefault("login_hint", "user"))
                    .putOpt("nonce", query.get("nonce"))
                    .putOpt("code_challenge", query.get("code_challenge"))
                    .putOpt("code_challenge_method", query.get("code_challenge_method")));
            answer.put("code", code);
        }
        return redirect(exchange, redirectUri, answer);
    }

    /**
     * No client secret is checked here; a client is known only by its client_id, taken from the
     * form or from the user part of Basic credentials, whose password is ignored.
     */
    private int token(HttpExchange exchange, Map<String, String> body) throws IOException, JSONException {
        String clientId = body.get("client_id");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (clientId == null && basic != null && basic.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
            clientId = URLDecoder.decode(pair.substring(0, pair.indexOf(':')), StandardCharsets.UTF_8);
        }
        String grantType = String.valueOf(body.get("grant_type"));
        JSONObject grant;
        String refreshToken = null;
        if (grantType.equals("authorization_code")) {
            grant = codes.remove(String.valueOf(body.get("code")));
            if (grant == null || !grant.getString("redirect_uri").equals(body.get("redirect_uri"))
                    || !grant.getString("client_id").equals(clientId) || !verifierMatches(grant, body.get("code_verifier"))) {
                return send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            }
            refreshToken = newId();
            refreshTokens.put(refreshToken, grant);
        } else if (grantType.equals("refresh_token")) {
            // Refresh tokens are neither rotated nor expired here: the same token works until
            // revokeRefreshTokens or end session drops it, and this response carries no new
            // refresh_token.
            grant = refreshTokens.get(String.valueOf(body.get("refresh_token")));
            if (grant == null || !grant.getString("client_id").equals(clientId)) {
                return send(exchange, 400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "Refresh token expired or revoked"));
            }
        } else {
            return send(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", issuer).put("sub", grant.getString("sub"))
                .put("aud", grant.getString("client_id")).put("iat", now).put("exp", now + accessTokenSeconds);
        JSONObject idClaims = new JSONObject(claims.toString()).put("name", grant.getString("sub"));
        if (grantType.equals("authorization_code")) {
            idClaims.putOpt("nonce", grant.opt("nonce"));
        }
        return send(exchange, 200, new JSONObject()
                .put("access_token", jwt(claims.put("scope", grant.getString("scope")).put("jti", newId())))
                .put("token_type", "Bearer")
                .put("expires_in", accessTokenSeconds)
                .put("id_token", jwt(idClaims))
                .put("scope", grant.getString("scope"))
                .putOpt("refresh_token", refreshToken));
    }

    private int userInfo(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject claims = authorization != null && authorization.startsWith("Bearer ")
                ? verify(authorization.substring(7), true) : null;
        if (claims == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            return send(exchange, 401, new JSONObject().put("error", "invalid_token"));
        }
        String sub = claims.getString("sub");
        return send(exchange, 200, new JSONObject().put("sub", sub).put("name", sub).put("preferred_username", sub));
    }

    private int endSession(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONObject claims = query.containsKey("id_token_hint") ? verify(query.get("id_token_hint"), false) : null;
        if (claims != null) {
            String sub = claims.getString("sub");
            refreshTokens.values().removeIf(grant -> sub.equals(grant.optString("sub")));
        }
        // Any post_logout_redirect_uri is followed, with no check against registered URIs.
        String redirectUri = query.get("post_logout_redirect_uri");
        if (redirectUri == null) {
            return send(exchange, 200, new JSONObject().put("signed_out", true));
        }
        return redirect(exchange, redirectUri, Collections.singletonMap("state", query.get("state")));
    }

    private static boolean verifierMatches(JSONObject grant, String verifier) throws JSONException {
        String challenge = grant.optString("code_challenge", null);
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("plain".equals(grant.optString("code_challenge_method", "plain"))) {
            return challenge.equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String jwt(JSONObject claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encoder.encodeToString(sign(signed));
    }

    /** The claims of a token this service signed (and, when asked, that has not expired), else null. */
    private JSONObject verify(String token, boolean unexpired) {
        String[] parts = token.split("\\.");
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return !unexpired || claims.getLong("exp") > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static int redirect(HttpExchange exchange, String uri, Map<String, String> parameters) throws IOException {
        StringBuilder location = new StringBuilder(uri);
        char separator = uri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() != null) {
                location.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
        return 302;
    }

    private static int send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
