/*
 * Handles the return from the identity provider. It exchanges the authorization code from the
 * "code" request parameter for tokens, stores them as cookies and redirects to the success URI.
 * The Keycloak deployment comes from AosIDSContextService, and both URIs come from
 * AosAuthenticationUriService. Any failure, including a missing deployment, is logged and answered
 * with a plain "Authentication failed." body and status 200 rather than an exception.
 */
package org.alfresco.repo.web.scripts.aos;

import java.io.IOException;
import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.module.aosmodule.auth.service.AosAuthenticationCookiesService;
import org.alfresco.module.aosmodule.auth.service.AosAuthenticationUriService;
import org.alfresco.module.aosmodule.auth.service.AosIDSContextService;
import org.alfresco.repo.security.authentication.AuthenticationException;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

/**
 * WebScript for getting a token from the Identity-Service after authentication.
 * The token is persisted as a cookie for later use.
 */
public class AosAuthenticateResponse extends AbstractAosWebScript {

    private static final Logger LOG = LoggerFactory.getLogger(AosAuthenticateResponse.class);

    private final AosAuthenticationCookiesService cookiesService;
    private final AosAuthenticationUriService uriService;
    private final AosIDSContextService idsContextService;

    public AosAuthenticateResponse(AosAuthenticationCookiesService cookiesService,
                                   AosAuthenticationUriService uriService,
                                   AosIDSContextService idsContextService) {
        this.cookiesService = cookiesService;
        this.uriService = uriService;
        this.idsContextService = idsContextService;
    }

    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {

        HttpServletRequest servletRequest = findServletRequest(req);
        HttpServletResponse servletResponse = findServletResponse(res);

        KeycloakDeployment identityServiceDeployment = idsContextService.getIdentityServiceBean(KeycloakDeployment.class);

        // If either servlet object cannot be reached, the method does nothing at all.
        if (servletRequest != null && servletResponse != null) {
            try {
                // This is thrown inside the try, so a missing deployment also ends in the generic
                // failure body.
                if(identityServiceDeployment == null) {
                    throw new AuthenticationException("IdentityServiceDeployment is not available.");
                }

                // This script's own address is sent as the redirect URI for the code exchange;
                // OAuth requires it to match the redirect URI of the authorization request.
                AccessTokenResponse accessTokenResponse = ServerRequest.invokeAccessCodeToToken(identityServiceDeployment,
                        servletRequest.getParameter("code"),
                        uriService.getAuthenticateResponseURI(),
                        null);

                // A response without an access token is treated as a failure, so no cookies are
                // set and no redirect happens.
                if(accessTokenResponse == null || accessTokenResponse.getToken() == null) {
                    throw new AuthenticationException("Cannot retrieve auth token: AccessTokenResponse is null");
                }

                // expiresIn is in seconds and the cookie stores epoch milliseconds. For example,
                // with now at 1,000,000 ms and expiresIn 300, the stored value is 1,300,000.
                Instant authTokenExpiration = Instant.now().plusSeconds(accessTokenResponse.getExpiresIn());
                cookiesService.addCookie("ALFRESCO_AOS_TOKEN_EXPIRATION",
                        String.valueOf(authTokenExpiration.toEpochMilli()),
                        servletResponse);
                cookiesService.addCookie("ALFRESCO_AOS_TOKEN",
                        accessTokenResponse.getToken(),
                        servletResponse);
                cookiesService.addCookie("ALFRESCO_AOS_REFRESH_TOKEN",
                        accessTokenResponse.getRefreshToken(),
                        servletResponse);

                servletResponse.sendRedirect(uriService.getAuthenticateResponseSuccessURI());
            } catch (Exception e) {
                LOG.error("Error while trying to retrieve auth token: {}", e.getMessage());
                writeResponse(res, "Authentication failed.");
            }
        }
    }

    /**
     * The "length" header carries the body's byte count; for example, "Authentication failed."
     * gives 22.
     */
    private static void writeResponse(WebScriptResponse res, String responseBody) throws IOException {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setContentEncoding("UTF-8");
        res.setHeader("length", String.valueOf(responseBody.getBytes().length));
        res.getWriter().write(responseBody);
        res.getWriter().flush();
        // Closing the writer ends the response body, so nothing can be written after this call.
        res.getWriter().close();
    }
}
