// Stand-in for the repository host's identity-service settings, held by keycloak's adapter configuration.
package org.alfresco.repo.security.authentication.identityservice;

import org.keycloak.representations.adapters.config.AdapterConfig;

public class IdentityServiceConfig extends AdapterConfig {
}
