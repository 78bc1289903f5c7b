// Stand-in for the OpenID Connect identity service, one realm at identity-service.auth-server-url: its login endpoint signs every
// visitor in at once as "user" and sends the browser back to redirect_uri with a fresh code; its token endpoint exchanges that
// code, once and only for the same redirect_uri, for an RS256-signed access token; its certs endpoint serves the public key, and
// its discovery document names these endpoints.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.protocol.oidc.representations.OIDCConfigurationRepresentation;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.util.JsonSerialization;

public class IdentityServiceStub {

    private static final String KEY_ID = "stub";
    private static final int EXPIRES_IN = 300;

    private final Map<String, String> redirectUrisByCode = new ConcurrentHashMap<>();
    private final KeyPair keys;
    private final String realmUrl;

    public IdentityServiceStub(URI authServerUrl, String realm) throws IOException, GeneralSecurityException {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        realmUrl = authServerUrl + "/realms/" + realm;
        HttpServer server = HttpServer.create(new InetSocketAddress(authServerUrl.getHost(), authServerUrl.getPort()), 0);
        String endpoints = "/realms/" + realm + "/protocol/openid-connect/";
        server.createContext(endpoints + "auth", this::login);
        server.createContext(endpoints + "token", this::token);
        server.createContext(endpoints + "certs", this::certs);
        server.createContext("/realms/" + realm + "/.well-known/openid-configuration", this::configuration);
        server.start();
    }

    private void configuration(HttpExchange exchange) throws IOException {
        String endpoints = realmUrl + "/protocol/openid-connect/";
        OIDCConfigurationRepresentation configuration = new OIDCConfigurationRepresentation();
        configuration.setIssuer(realmUrl);
        configuration.setAuthorizationEndpoint(endpoints + "auth");
        configuration.setTokenEndpoint(endpoints + "token");
        configuration.setJwksUri(endpoints + "certs");
        // The discovery document names a logout endpoint, but no context serves it here, so it
        // answers 404, unlike Keycloak.
        configuration.setLogoutEndpoint(endpoints + "logout");
        send(exchange, 200, configuration);
    }

    private void login(HttpExchange exchange) throws IOException {
        String redirectUri = form(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
        if (redirectUri == null) {
            send(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String code = UUID.randomUUID().toString();
        redirectUrisByCode.put(code, redirectUri);
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // This token endpoint ignores grant_type and any client credentials and takes client_id
        // from the form as the token's audience, unlike Keycloak, which requires
        // grant_type=authorization_code and authenticates the client.
        String redirectUri = redirectUrisByCode.remove(String.valueOf(form.get("code")));
        if (redirectUri == null || !redirectUri.equals(form.get("redirect_uri"))) {
            send(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        AccessTokenResponse response = new AccessTokenResponse();
        response.setToken(issueToken(form.get("client_id"), EXPIRES_IN));
        response.setTokenType("Bearer");
        response.setExpiresIn(EXPIRES_IN);
        // The refresh token is a random UUID that no endpoint here accepts, unlike Keycloak, which
        // issues a signed JWT refresh token and honours it at the token endpoint.
        response.setRefreshToken(UUID.randomUUID().toString());
        send(exchange, 200, response);
    }

    public String issueToken(String clientId, int expiresIn) {
        AccessToken token = new AccessToken();
        token.id(UUID.randomUUID().toString()).issuer(realmUrl).audience(clientId).issuedFor(clientId).subject("user").type("Bearer").issuedNow();
        token.exp(token.getIat() + expiresIn);
        return new JWSBuilder().kid(KEY_ID).type("JWT").jsonContent(token).rsa256(keys.getPrivate());
    }

    private void certs(HttpExchange exchange) throws IOException {
        JSONWebKeySet keySet = new JSONWebKeySet();
        keySet.setKeys(new JWK[] {JWKBuilder.create().kid(KEY_ID).algorithm("RS256").rsa(keys.getPublic())});
        send(exchange, 200, keySet);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] json = JsonSerialization.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        return URLEncodedUtils.parse(encoded, StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (first, second) -> first));
    }

    public static void main(String[] args) throws Exception {
        new IdentityServiceStub(URI.create(System.getProperty("identity-service.auth-server-url", "http://localhost:8180")),
                System.getProperty("identity-service.realm", "alfresco"));
    }
}
