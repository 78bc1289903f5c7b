package org.alfresco.module.aosmodule.auth.service;

import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.keycloak.OAuth2Constants;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.constants.ServiceUrlConstants;

/**
 * Builds the URIs of the sign-in against the Identity-Service: its login page and the AOS web scripts it returns to.
 */
public class AosAuthenticationUriService {

    private static final String AUTHENTICATE_RESPONSE_PATH = "/service/aos/authenticate-response";
    private static final String AUTHENTICATION_SUCCESS_PATH = "/service/aos/authentication-success";

    private final String repositoryBaseUrl;

    /**
     * @param repositoryBaseUrl the repository's base URL, e.g. http://localhost:8080/alfresco
     */
    public AosAuthenticationUriService(String repositoryBaseUrl) {
        this.repositoryBaseUrl = repositoryBaseUrl;
    }

    /**
     * The OpenID Connect authorization-code login URI of the realm, returning to {@link #getAuthenticateResponseURI()}.
     */
    public String getIdpLoginURI(IdentityServiceConfig config) {
        return KeycloakUriBuilder.fromUri(config.getAuthServerUrl())
                .path(ServiceUrlConstants.AUTH_PATH)
                .queryParam(OAuth2Constants.RESPONSE_TYPE, OAuth2Constants.CODE)
                .queryParam(OAuth2Constants.CLIENT_ID, config.getResource())
                .queryParam(OAuth2Constants.REDIRECT_URI, getAuthenticateResponseURI())
                .queryParam(OAuth2Constants.SCOPE, OAuth2Constants.SCOPE_OPENID)
                .build(config.getRealm())
                .toString();
    }

    public String getAuthenticateResponseURI() {
        return repositoryBaseUrl + AUTHENTICATE_RESPONSE_PATH;
    }

    public String getAuthenticateResponseSuccessURI() {
        return repositoryBaseUrl + AUTHENTICATION_SUCCESS_PATH;
    }
}
