/*
 * Looks up a bean of a requested type in the authentication subsystem that heads the configured
 * auth chain, but only when that subsystem's type is identity-service. getIdentityServiceBean asks
 * fetchAuthChainName for the subsystem id, then fetches the bean from that child application
 * context. A missing id and a failed lookup both end in null, and a failed lookup is also logged,
 * so every caller must handle null.
 */
package org.alfresco.module.aosmodule.auth.service;

import java.util.StringTokenizer;

import org.alfresco.repo.management.subsystems.DefaultChildApplicationContextManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AosIDSContextService {

    private static final Logger LOG = LoggerFactory.getLogger(AosIDSContextService.class);

    private static final String SUPPORTED_TYPE = "identity-service";
    private static final String PROPERTY = "chain";

    private final DefaultChildApplicationContextManager defaultChildApplicationContextManager;

    public AosIDSContextService(DefaultChildApplicationContextManager defaultChildApplicationContextManager) {
        this.defaultChildApplicationContextManager = defaultChildApplicationContextManager;
    }

    public <T> T getIdentityServiceBean(Class<T> beanClass) {
        String authId = fetchAuthChainName();
        T identityServiceBean = null;

        if(authId != null) {
            try {
                // Failures here, such as a context with no bean of the requested type, are logged
                // as a warning with only the message and turned into a null result.
                identityServiceBean = defaultChildApplicationContextManager.getApplicationContext(authId).getBean(beanClass);
            } catch (Exception e) {
                LOG.warn("Error while trying to fetch IDS bean of type '{}' within auth chain: '{}' for AOS: {}", beanClass, authId, e.getMessage());
            }
        }

        return identityServiceBean;
    }

    private String fetchAuthChainName() {
        String defaultChain = defaultChildApplicationContextManager.getProperty(PROPERTY);

        if (defaultChain != null && defaultChain.length() > 0) {
            // The chain is split on commas and whitespace, and only the first entry is checked.
            // For example, "ids1:identity-service,alfrescoNtlm1:alfrescoNtlm" yields id "ids1" of
            // type identity-service, so "ids1" is returned.
            StringTokenizer tkn = new StringTokenizer(defaultChain, ", \t\n\r\f");
            if (tkn.hasMoreTokens()) {
                String instance = tkn.nextToken();
                int sepIndex = instance.indexOf(':');
                String id = sepIndex == -1 ? instance : instance.substring(0, sepIndex);
                // With no colon, or with a colon at the very end such as "ids1:", the type becomes
                // "default", which never matches, so null is returned.
                String typeName = (sepIndex != -1 && (sepIndex + 1) < instance.length()) ? instance.substring(sepIndex + 1) : "default";

                if(SUPPORTED_TYPE.equals(typeName)) {
                    return id;
                }
            }
        }

        return null;
    }

}
