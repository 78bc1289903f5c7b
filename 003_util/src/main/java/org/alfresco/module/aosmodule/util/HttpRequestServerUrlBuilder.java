package org.alfresco.module.aosmodule.util;

import com.google.common.net.InetAddresses;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Utility class to help with the creation of URIs using the HTTP request.
 */
public final class HttpRequestServerUrlBuilder
{
    private static final String HEADER_FORWARDED_PROTO = "X-Forwarded-Proto";

    private static final String HEADER_FORWARDED_HOST = "X-Forwarded-Host";

    private static final String HEADER_FORWARDED_PORT = "X-Forwarded-Port";

    private static final String HEADER_FORWARDED = "Forwarded";

    private static final int HTTPS_PORT = 443;

    private static final int HTTP_PORT = 80;

    // RFC3986 reg-name token used to accept host names without over-matching
    private static final Pattern REG_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private HttpRequestServerUrlBuilder()
    {
    }

    /**
     * Builds the server root URL (scheme + host + optional port) using the current HTTP request, honouring proxy headers from any peer.
     *
     * @param request the HTTP request.
     * @return the server root URL.
     */
    public static String getServerRootUrl(HttpServletRequest request)
    {
        return getServerRootUrl(request, null);
    }

    /**
     * Builds the server root URL (scheme + host + optional port) using the current HTTP request, honouring proxy headers only when the
     * request was received from a trusted proxy.
     *
     * @param request        the HTTP request.
     * @param trustedProxies the trusted proxies allowlist, or {@code null} to honour proxy headers from any peer.
     * @return the server root URL.
     */
    public static String getServerRootUrl(HttpServletRequest request, TrustedProxies trustedProxies)
    {
        // Resolve scheme, host and port independently
        ForwardedContext forwardedContext = buildForwardedContext(request, trustedProxies);

        String scheme = resolveScheme(request, forwardedContext);

        String host = resolveHost(request, forwardedContext);

        int port = resolvePort(request, scheme, forwardedContext);

        // Omit default ports so the URL stays clean
        int defaultPort = "https".equals(scheme) ? HTTPS_PORT : HTTP_PORT;
        String portPart = port != defaultPort ? ":" + port : "";

        return scheme + "://" + host + portPart;
    }

    /**
     * Parses the repository {@code baseUrl} and returns only its server root (scheme + host + optional explicit port), dropping any path or
     * query. Useful to derive a URL host that is already allowed by the repository configuration.
     *
     * @param baseUrl a configured repository base URL, e.g. {@code https://host/alfresco}.
     * @return the server root URL, or {@code null} if the value is blank or is not a parseable URL with a scheme and host.
     */
    public static String serverRootFromBaseUrl(String baseUrl)
    {
        if (StringUtils.isBlank(baseUrl))
        {
            return null;
        }

        URI uri;
        try
        {
            uri = new URI(baseUrl.trim());
        }
        catch (URISyntaxException ex)
        {
            return null;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null)
        {
            return null;
        }

        // Keep the port only when it is given explicitly
        int port = uri.getPort();
        String portPart = port != -1 ? ":" + port : "";

        return scheme.toLowerCase(Locale.ROOT) + "://" + host + portPart;
    }

    private record ForwardedContext(boolean honor, Map<String, String> forwarded, int forwardedPort)
    {
    }

    /**
     * Builds the forwarded headers context, honouring (or not) the proxy headers based on whether the request peer is a trusted proxy.
     *
     * @param request        the HTTP request.
     * @param trustedProxies the trusted proxies allowlist, or {@code null} to always honour the forwarded headers.
     * @return the context with forwarded headers, containing whether the proxy headers should be honoured.
     */
    private static ForwardedContext buildForwardedContext(HttpServletRequest request, TrustedProxies trustedProxies)
    {
        boolean honor = honorForwardedHeaders(request, trustedProxies);

        Map<String, String> forwarded = honor ? ForwardedHeaderUtils.parse(request.getHeader(HEADER_FORWARDED)) : Map.of();

        int forwardedPort = honor ? resolveForwardedPort(request, forwarded) : -1;

        return new ForwardedContext(honor, forwarded, forwardedPort);
    }

    // Decide if forwarded headers should be honoured: always when there is no allowlist configured, otherwise only when the peer is trusted
    private static boolean honorForwardedHeaders(HttpServletRequest request, TrustedProxies trustedProxies)
    {
        if (trustedProxies == null || trustedProxies.isEmpty())
        {
            return true;
        }
        return trustedProxies.isTrusted(request.getRemoteAddr());
    }

    // Prefer the client-facing protocol from the forwarded headers, falling back to the protocol of the request itself
    private static String resolveScheme(HttpServletRequest request, ForwardedContext context)
    {
        if (context.honor())
        {
            String legacy = normalizeScheme(request.getHeader(HEADER_FORWARDED_PROTO));
            if (legacy != null)
            {
                return legacy;
            }

            String rfc = normalizeScheme(context.forwarded().get("proto"));
            if (rfc != null)
            {
                return rfc;
            }
        }

        // Fall back to the protocol the request was received on
        if (request.isSecure())
        {
            return "https";
        }

        // A forwarded port of 443 implies HTTPS on the client-facing endpoint
        if (context.honor() && context.forwardedPort() == HTTPS_PORT)
        {
            return "https";
        }

        return "http";
    }

    // Only http and https are accepted as schemes for the server root
    private static String normalizeScheme(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return null;
        }
        String candidate = value.split(",")[0].trim().toLowerCase(Locale.ROOT);
        return "http".equals(candidate) || "https".equals(candidate) ? candidate : null;
    }

    private static String resolveHost(HttpServletRequest request, ForwardedContext context)
    {
        if (context.honor())
        {
            // Prefer the client-facing host when forwarded headers are honoured
            String legacyHost = firstToken(request.getHeader(HEADER_FORWARDED_HOST));
            if (legacyHost != null)
            {
                String host = extractHostName(legacyHost);
                if (host != null)
                {
                    return host;
                }
            }

            String rfcHost = context.forwarded().get("host");
            if (StringUtils.isNotBlank(rfcHost))
            {
                String host = extractHostName(rfcHost.trim());
                if (host != null)
                {
                    return host;
                }
            }
        }

        // Fall back to the raw host of the incoming request
        return request.getServerName();
    }

    private static String firstToken(String headerValue)
    {
        if (StringUtils.isBlank(headerValue))
        {
            return null;
        }
        return headerValue.split(",")[0].trim();
    }

    // Accept a bracketed IPv6 literal, an unbracketed IPv6 literal or an RFC3986 reg-name (which covers IPv4), dropping any port
    private static String extractHostName(String hostPort)
    {
        if (hostPort.startsWith("["))
        {
            int endBracket = hostPort.indexOf(']');
            if (endBracket <= 0)
            {
                return null;
            }
            String host = hostPort.substring(0, endBracket + 1);
            return isValidBracketedIpv6(host) ? host : null;
        }

        if (hostPort.indexOf(':') != hostPort.lastIndexOf(':'))
        {
            // Multiple colons without brackets: an unbracketed IPv6 literal (host only, no port), bracketed for the URL
            return InetAddresses.isInetAddress(hostPort) ? "[" + hostPort + "]" : null;
        }

        int colon = hostPort.indexOf(':');
        String host = colon > 0 ? hostPort.substring(0, colon) : hostPort;
        return isValidRegName(host) ? host : null;
    }

    // RFC3986 reg-name: a dotless hostname (e.g. localhost) is valid and intended to be accepted
    private static boolean isValidRegName(String host)
    {
        return StringUtils.isNotEmpty(host) && REG_NAME.matcher(host).matches();
    }

    // Brackets are only allowed around an IPv6 literal
    private static boolean isValidBracketedIpv6(String host)
    {
        if (host.length() < 3 || host.charAt(0) != '[' || host.charAt(host.length() - 1) != ']')
        {
            return false;
        }
        return InetAddresses.isInetAddress(host.substring(1, host.length() - 1));
    }

    private static int resolveForwardedPort(HttpServletRequest request, Map<String, String> forwarded)
    {
        // Prefer the dedicated forwarded port header
        String forwardedPort = firstToken(request.getHeader(HEADER_FORWARDED_PORT));
        if (forwardedPort != null)
        {
            int parsed = NumberUtils.toInt(forwardedPort, -1);
            if (isValidPort(parsed))
            {
                return parsed;
            }
        }

        // Fall back to the port carried by the forwarded host headers
        String legacyHost = firstToken(request.getHeader(HEADER_FORWARDED_HOST));
        if (legacyHost != null)
        {
            int hostPort = extractHostPort(legacyHost);
            if (hostPort != -1)
            {
                return hostPort;
            }
        }

        String rfcHost = forwarded.get("host");
        if (StringUtils.isNotBlank(rfcHost))
        {
            int hostPort = extractHostPort(rfcHost.trim());
            if (hostPort != -1)
            {
                return hostPort;
            }
        }

        return -1;
    }

    private static int resolvePort(HttpServletRequest request, String scheme, ForwardedContext context)
    {
        // Honour the port reported by the forwarded headers only when they are trusted
        if (context.honor() && context.forwardedPort() != -1)
        {
            return context.forwardedPort();
        }

        // When proxied without an explicit port, assume the default port of the scheme (HTTP:80, HTTPS:443).
        // Fall back to the raw request port otherwise
        if (context.honor() && isProxied(request, context.forwarded()))
        {
            return "https".equals(scheme) ? HTTPS_PORT : HTTP_PORT;
        }

        return request.getServerPort();
    }

    // Accept an IPv4 address or reg-name with port, or a bracketed IPv6 literal with port, e.g. [::1]:4200
    private static int extractHostPort(String hostPort)
    {
        String portPart;
        if (hostPort.startsWith("["))
        {
            // Bracketed IPv6 literal: the port, if any, follows the closing bracket as ':port'
            int endBracket = hostPort.indexOf(']');
            if (endBracket <= 0 || endBracket >= hostPort.length() - 1 || hostPort.charAt(endBracket + 1) != ':')
            {
                return -1;
            }
            portPart = hostPort.substring(endBracket + 2);
        }
        else
        {
            // Reject bracketed-less IPv6 literals (multiple colons): they are ambiguous with the port separator
            if (hostPort.indexOf(':') != hostPort.lastIndexOf(':'))
            {
                return -1;
            }
            int colon = hostPort.indexOf(':');
            if (colon <= 0)
            {
                return -1;
            }
            portPart = hostPort.substring(colon + 1);
        }

        int parsed = NumberUtils.toInt(portPart, -1);
        return isValidPort(parsed) ? parsed : -1;
    }

    // Determine if the request went through a proxy by looking at the forwarded headers
    private static boolean isProxied(HttpServletRequest request, Map<String, String> forwarded)
    {
        return !forwarded.isEmpty() || hasHeaderValue(request, HEADER_FORWARDED_PROTO) || hasHeaderValue(request, HEADER_FORWARDED_HOST)
                || hasHeaderValue(request, HEADER_FORWARDED_PORT);
    }

    private static boolean hasHeaderValue(HttpServletRequest request, String name)
    {
        return StringUtils.isNotBlank(request.getHeader(name));
    }

    private static boolean isValidPort(int port)
    {
        return port >= 1 && port <= 65535;
    }
}
