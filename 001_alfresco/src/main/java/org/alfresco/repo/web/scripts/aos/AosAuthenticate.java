/*
 * Sends the client to the identity provider's login page. It gets the IdentityServiceConfig bean
 * through AosIDSContextService, has AosAuthenticationUriService build the login URI from that
 * config, and issues a redirect on the raw servlet response.
 */
package org.alfresco.repo.web.scripts.aos;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.module.aosmodule.auth.service.AosAuthenticationUriService;
import org.alfresco.module.aosmodule.auth.service.AosIDSContextService;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;

/**
 * WebScript for redirecting to IDP for authentication.
 */
public class AosAuthenticate extends AbstractAosWebScript {

    private final AosAuthenticationUriService uriService;
    private final AosIDSContextService idsContextService;

    public AosAuthenticate(AosAuthenticationUriService uriService, AosIDSContextService idsContextService) {
        this.uriService = uriService;
        this.idsContextService = idsContextService;
    }

    public void execute(WebScriptRequest req, WebScriptResponse res) throws IOException {
        HttpServletResponse servletResponse = findServletResponse(res);

        IdentityServiceConfig identityServiceConfig = idsContextService.getIdentityServiceBean(IdentityServiceConfig.class);

        // When the response is not servlet-backed, nothing is written and no error is raised, even
        // if the config is missing.
        if (servletResponse != null) {
            // Null means the first auth chain entry is not of type identity-service, or the bean
            // lookup failed; the client gets a 404 in either case.
            if(identityServiceConfig == null) {
                throw new WebScriptException(HttpServletResponse.SC_NOT_FOUND, "The integration between AOS and IDS may not be configured.");
            }

            servletResponse.sendRedirect(uriService.getIdpLoginURI(identityServiceConfig));
        }
    }
}
