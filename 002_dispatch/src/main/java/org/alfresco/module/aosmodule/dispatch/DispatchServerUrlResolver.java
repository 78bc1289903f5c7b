package org.alfresco.module.aosmodule.dispatch;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.alfresco.module.aosmodule.util.HttpRequestServerUrlBuilder;
import org.alfresco.module.aosmodule.util.TrustedProxies;

/**
 * Encapsulates the resolution of the Alfresco server root URL: a
 * <code>aos.baseUrlOverwrite</code> entry that yields a server root
 * short-circuits everything, otherwise the URL is computed from the inbound
 * request and the declared <code>aos.trustedProxies</code> trust list.
 */
final class DispatchServerUrlResolver
{
    /**
     * Init-param / system-property name for a static override of the Alfresco
     * server root. When it yields a server root, request-derived URL
     * resolution is skipped.
     */
    static final String PARAM_BASE_URL_OVERWRITE = "aos.baseUrlOverwrite";

    /**
     * Init-param / system-property name for the trusted-proxies declaration.
     *
     * <p>See {@link TrustedProxies} for the accepted formats and the
     * parse rules.
     */
    static final String PARAM_TRUSTED_PROXIES = "aos.trustedProxies";

    private DispatchServerUrlResolver() {}

    /**
     * Resolves the server root URL, honouring
     * {@link #PARAM_BASE_URL_OVERWRITE} when set and otherwise falling back
     * to {@link HttpRequestServerUrlBuilder#getServerRootUrl} with the
     * configured trusted proxies.
     */
    static String resolveServerRootUrl(HttpServletRequest request, ServletContext servletContext)
    {
        // The override is read before the trust list, so a configured base URL wins even when
        // trusted proxies are also declared.
        String overrideServerRoot = HttpRequestServerUrlBuilder.serverRootFromBaseUrl(
                readConfig(servletContext, PARAM_BASE_URL_OVERWRITE));
        // A null result means the override yields no server root, and request-derived resolution
        // takes over.
        if (overrideServerRoot != null)
        {
            return overrideServerRoot;
        }

        // Both settings are read and parsed on every call, never cached here.
        TrustedProxies trustedProxies = TrustedProxies.parse(
                readConfig(servletContext, PARAM_TRUSTED_PROXIES));
        return HttpRequestServerUrlBuilder.getServerRootUrl(request, trustedProxies);
    }

    /**
     * Reads the servlet-context init parameter, falling back to the system
     * property of the same name when the parameter is missing or blank.
     */
    private static String readConfig(ServletContext servletContext, String name)
    {
        // Without a servlet context, only the system property is consulted.
        String value = servletContext != null ? servletContext.getInitParameter(name) : null;
        if (value == null || value.isBlank())
        {
            // The property value is returned unchanged, so the result may still be null or blank.
            value = System.getProperty(name);
        }
        return value;
    }
}
