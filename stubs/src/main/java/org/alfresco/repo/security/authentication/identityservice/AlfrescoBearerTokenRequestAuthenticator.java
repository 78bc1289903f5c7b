// Stand-in for the repository host's bearer token check: keycloak's own verification against the identity service.
package org.alfresco.repo.security.authentication.identityservice;

import org.keycloak.adapters.BearerTokenRequestAuthenticator;
import org.keycloak.adapters.KeycloakDeployment;

public class AlfrescoBearerTokenRequestAuthenticator extends BearerTokenRequestAuthenticator {

    public AlfrescoBearerTokenRequestAuthenticator(KeycloakDeployment deployment) {
        super(deployment);
    }
}
