/*
 * Starts the identity service stub on a free port and a repository host whose chain begins with
 * identity-service, then drives the AOS web scripts over real HTTP: authenticate sends the browser
 * to the realm's login, authenticate-response trades the returned code for tokens kept in cookies,
 * and authentication-success checks the token cookie.
 */
package org.alfresco.repo.web.scripts.aos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IdentityServiceStub;
import stubs.RepositoryHost;

/**
 * Runs the web scripts as module-context.xml wires them, in the repository host stand-in against the identity service stand-in.
 */
class AosWebScriptsTest {

    /**
     * newHttpClient never follows redirects, so each test sees the 302 itself and reads its
     * Location header.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static String identityServiceUrl;
    private static IdentityServiceStub identityService;
    private static String service;

    @BeforeAll
    static void start() throws Exception {
        identityServiceUrl = "http://localhost:" + freePort();
        identityService = new IdentityServiceStub(URI.create(identityServiceUrl), "alfresco");
        // Set before startHost, since the login URI the host builds must start with this server's
        // URL.
        System.setProperty("identity-service.auth-server-url", identityServiceUrl);
        service = startHost("ids1:identity-service");
    }

    @Test
    void authenticateRedirectsToIdentityServiceLogin() throws Exception {
        HttpResponse<String> response = get(service + "authenticate", null);
        assertEquals(302, response.statusCode());
        // Expected value worked through: the realm's openid-connect auth path, then
        // response_type=code, client_id=alfresco, the URL-encoded authenticate-response address as
        // redirect_uri, and scope=openid, in that order.
        assertEquals(identityServiceUrl + "/realms/alfresco/protocol/openid-connect/auth?response_type=code&client_id=alfresco&redirect_uri="
                + URLEncoder.encode(service + "authenticate-response", UTF_8) + "&scope=openid", location(response));
    }

    @Test
    void authenticateAnswers404WhenChainDoesNotStartWithIdentityService() throws Exception {
        // A second host on a new port with identity-service only second in the chain must answer
        // 404 to authenticate.
        assertEquals(404, get(startHost("alf1:alfrescoNtlm,ids1:identity-service") + "authenticate", null).statusCode());
    }

    @Test
    void authenticateResponseKeepsTokensInCookiesAndRedirectsToSuccess() throws Exception {
        HttpResponse<String> response = signIn();
        assertEquals(302, response.statusCode());
        assertEquals(service + "authentication-success", location(response));
        // Cookie names must come in exactly this order; the lambda keeps each Set-Cookie value's
        // text before its first '='.
        assertEquals(List.of("ALFRESCO_AOS_TOKEN_EXPIRATION", "ALFRESCO_AOS_TOKEN", "ALFRESCO_AOS_REFRESH_TOKEN"),
                response.headers().allValues("Set-Cookie").stream().map(cookie -> cookie.substring(0, cookie.indexOf('='))).toList());
    }

    @Test
    void authenticateResponseReportsFailedCodeExchange() throws Exception {
        // The identity service never issued this code, so its token endpoint answers
        // invalid_grant; the script must report that as this body.
        assertEquals("Authentication failed.", get(service + "authenticate-response?code=made-up", null).body());
    }

    @Test
    void authenticationSuccessAcceptsTokenOfIdentityService() throws Exception {
        String tokenCookie = signIn().headers().allValues("Set-Cookie").stream()
                .filter(cookie -> cookie.startsWith("ALFRESCO_AOS_TOKEN=")).findFirst().orElseThrow().split(";")[0];
        HttpResponse<String> response = get(service + "authentication-success", tokenCookie);
        assertEquals(200, response.statusCode());
        assertEquals("You are authenticated.", response.body());
    }

    @Test
    void authenticationSuccessRefusesMissingForgedOrExpiredToken() throws Exception {
        // The payload's subject is switched from user to admin and re-encoded without padding
        // while the original signature is kept, so only signature checking can refuse it.
        String[] token = identityService.issueToken("alfresco", 300).split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(token[1]), UTF_8).replace("\"sub\":\"user\"", "\"sub\":\"admin\"");
        String forged = token[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(UTF_8)) + "." + token[2];

        // The untouched token passes first, showing that the 401s below come from the edits alone.
        assertEquals(200, get(service + "authentication-success", "ALFRESCO_AOS_TOKEN=" + String.join(".", token)).statusCode());
        assertEquals(401, get(service + "authentication-success", "ALFRESCO_AOS_TOKEN=" + forged).statusCode());
        // expiresIn -60 sets exp a minute before iat, so the token is already expired when issued.
        assertEquals(401, get(service + "authentication-success", "ALFRESCO_AOS_TOKEN=" + identityService.issueToken("alfresco", -60)).statusCode());
        assertEquals(401, get(service + "authentication-success", null).statusCode());
    }

    /**
     * Sets port and chain before RepositoryHost.start, then returns the AOS web script base URL on
     * that port.
     */
    private static String startHost(String chain) throws Exception {
        int port = freePort();
        System.setProperty("alfresco.port", String.valueOf(port));
        System.setProperty("authentication.chain", chain);
        RepositoryHost.start();
        return "http://localhost:" + port + "/alfresco/service/aos/";
    }

    /**
     * Follows the two redirects by hand: authenticate gives the login URI, the login answers with
     * authenticate-response plus a fresh code, and fetching that runs the code exchange.
     */
    private static HttpResponse<String> signIn() throws Exception {
        String login = location(get(service + "authenticate", null));
        return get(location(get(login, null)), null);
    }

    private static HttpResponse<String> get(String url, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return HTTP.send(request.build(), BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
