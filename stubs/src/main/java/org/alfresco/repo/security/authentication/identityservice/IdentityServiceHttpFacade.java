// Stand-in for the repository host's view of a servlet request for keycloak's authenticators.
package org.alfresco.repo.security.authentication.identityservice;

import javax.servlet.http.HttpServletRequest;

import org.keycloak.adapters.servlet.ServletHttpFacade;

public class IdentityServiceHttpFacade extends ServletHttpFacade {

    public IdentityServiceHttpFacade(HttpServletRequest request) {
        super(request, null);
    }
}
