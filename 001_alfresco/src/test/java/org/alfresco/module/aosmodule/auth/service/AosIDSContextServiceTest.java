/*
 * Checks that AosIDSContextService finds the identity-service configuration bean only when the
 * chain's first entry has type identity-service, and gives null when the lookup fails.
 */
package org.alfresco.module.aosmodule.auth.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.alfresco.repo.management.subsystems.DefaultChildApplicationContextManager;
import org.alfresco.repo.security.authentication.identityservice.IdentityServiceConfig;
import org.junit.jupiter.api.Test;

class AosIDSContextServiceTest {

    @Test
    void looksUpOnlyThroughTheFirstChainEntryOfTypeIdentityService() {
        assertNotNull(service("ids1:identity-service, alf1:alfrescoNtlm").getIdentityServiceBean(IdentityServiceConfig.class));
        assertNull(service("alf1:alfrescoNtlm, ids1:identity-service").getIdentityServiceBean(IdentityServiceConfig.class));
        assertNull(service("ids1").getIdentityServiceBean(IdentityServiceConfig.class));
    }

    @Test
    void failedLookupGivesNull() {
        assertNull(service("ids1:identity-service").getIdentityServiceBean(String.class));
    }

    /**
     * Builds the service over the manager with only a chain; no parent context is set, so each
     * child context is built from subsystems/<type>.xml alone.
     */
    private static AosIDSContextService service(String chain) {
        DefaultChildApplicationContextManager manager = new DefaultChildApplicationContextManager();
        manager.setChain(chain);
        return new AosIDSContextService(manager);
    }
}
