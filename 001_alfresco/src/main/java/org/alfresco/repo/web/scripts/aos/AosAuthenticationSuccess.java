/*
 * Checks whether the access token stored in the ALFRESCO_AOS_TOKEN cookie is accepted by the
 * identity service. The token is copied into a Bearer Authorization header on a wrapped request,
 * which a bearer-token authenticator built from the Keycloak deployment then checks. An accepted
 * token yields status 200 with a short text body. A missing cookie, a missing deployment, a
 * rejected token or any exception yields 401 with no body.
 */
package org.alfresco.repo.web.scripts.aos;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.alfresco.module.aosmodule.auth.OfbaHttpServletRequestWrapper;
import org.alfresco.module.aosmodule.auth.service.AosAuthenticationCookiesService;
import org.alfresco.module.aosmodule.auth.service.AosIDSContextService;
import org.alfresco.repo.security.authentication.identityservice.AlfrescoBearerTokenRequestAuthenticator;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceHttpFacade;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.spi.AuthOutcome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

/**
 * WebScript for checking token authentication against Identity-Service.
 */
public class AosAuthenticationSuccess extends AbstractAosWebScript {

    private static final Logger LOG = LoggerFactory.getLogger(AosAuthenticationSuccess.class);

    private final AosAuthenticationCookiesService cookiesService;
    private final AosIDSContextService idsContextService;

    public AosAuthenticationSuccess(AosAuthenticationCookiesService cookiesService, AosIDSContextService idsContextService) {
        this.cookiesService = cookiesService;
        this.idsContextService = idsContextService;
    }

    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {

        HttpServletRequest servletRequest = findServletRequest(req);
        // This cookie is written by AosAuthenticateResponse after a successful code exchange.
        String authToken = cookiesService.getCookie("ALFRESCO_AOS_TOKEN", servletRequest);

        KeycloakDeployment keycloakDeployment = idsContextService.getIdentityServiceBean(KeycloakDeployment.class);

        if (keycloakDeployment != null && authToken != null) {
            try {
                // The facade wraps the decorated request, so the authenticator sees an
                // Authorization header even though the client sent only a cookie.
                IdentityServiceHttpFacade facade = new IdentityServiceHttpFacade(decorateBearerHeader(authToken, servletRequest));
                AlfrescoBearerTokenRequestAuthenticator tokenAuthenticator = new AlfrescoBearerTokenRequestAuthenticator(keycloakDeployment);
                AuthOutcome tokenOutcome = tokenAuthenticator.authenticate(facade);

                // Only AUTHENTICATED counts as success; every other outcome leads to 401.
                if(AuthOutcome.AUTHENTICATED.equals(tokenOutcome)) {
                    writeResponse(res, "You are authenticated.");
                } else {
                    res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                }
            } catch (Exception e) {
                // Exceptions from building the facade or authenticating are logged with their
                // message only and answered with 401, not rethrown.
                LOG.error("Error while trying to authenticate token: {}", e.getMessage());
                res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } else {
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Builds a one-entry header map, "Authorization" set to "Bearer " plus the token, and passes
     * it with the original request to OfbaHttpServletRequestWrapper.
     */
    private HttpServletRequest decorateBearerHeader(String authToken, HttpServletRequest servletRequest) {
        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Authorization", "Bearer " + authToken);

        return new OfbaHttpServletRequestWrapper(additionalHeaders, servletRequest);
    }

    /**
     * This works the same way as in AosAuthenticateResponse; "You are authenticated." gives a
     * "length" of 22.
     */
    private static void writeResponse(WebScriptResponse res, String responseBody) throws IOException {
        res.setStatus(HttpServletResponse.SC_OK);
        res.setContentEncoding("UTF-8");
        res.setHeader("length", String.valueOf(responseBody.getBytes().length));
        res.getWriter().write(responseBody);
        res.getWriter().flush();
        res.getWriter().close();
    }
}
