package org.alfresco.module.aosmodule.util;

import static org.alfresco.module.aosmodule.util.HttpRequestServerUrlBuilder.getServerRootUrl;
import static org.alfresco.module.aosmodule.util.HttpRequestServerUrlBuilder.serverRootFromBaseUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class HttpRequestServerUrlBuilderTest
{
    @Test
    void buildsServerRootFromForwardedRequest()
    {
        assertEquals("https://files.example.org",
                getServerRootUrl(request("192.0.2.1", "X-Forwarded-Proto", "https", "X-Forwarded-Host", "files.example.org")));
    }

    @Test
    void buildsServerRootFromBaseUrl()
    {
        // The scheme is lower-cased, surrounding spaces trimmed and path and query dropped; blank,
        // relative or unparsable URLs give null.
        assertEquals("https://repo.example:8443", serverRootFromBaseUrl(" HTTPS://repo.example:8443/alfresco?x=1 "));
        assertEquals("http://repo.example", serverRootFromBaseUrl("http://repo.example/alfresco"));
        assertNull(serverRootFromBaseUrl(" "));
        assertNull(serverRootFromBaseUrl("/alfresco"));
        assertNull(serverRootFromBaseUrl("http://repo example/"));
    }

    @Test
    void honoursForwardedHeadersOnlyFromTrustedProxies()
    {
        TrustedProxies proxies = TrustedProxies.parse("10.0.0.0/8");
        String[] headers = {"X-Forwarded-Proto", "https", "X-Forwarded-Host", "files.example.org:8443"};
        assertEquals("http://repo.local:8080", getServerRootUrl(request("192.0.2.1", headers), proxies));
        assertEquals("https://files.example.org:8443", getServerRootUrl(request("10.1.2.3", headers), proxies));
        // An empty proxy list trusts every client, so the same outside address now gets the
        // forwarded root.
        assertEquals("https://files.example.org:8443", getServerRootUrl(request("192.0.2.1", headers), TrustedProxies.parse("")));
    }

    @Test
    void readsIpv6HostsAndPorts()
    {
        // A bare IPv6 host is bracketed, and with no forwarded port none is added even though the
        // request port is 8080.
        assertEquals("http://[2001:db8::5]", getServerRootUrl(request("10.0.0.1", "X-Forwarded-Host", "2001:db8::5")));
        // The quoted Forwarded host keeps its port 4200 and its proto gives https.
        assertEquals("https://[::1]:4200", getServerRootUrl(request("10.0.0.1", "Forwarded", "for=192.0.2.60;proto=https;host=\"[::1]:4200\"")));
        assertEquals("http://[2001:db8::5]:8080", getServerRootUrl(request("10.0.0.1", "X-Forwarded-Host", "[2001:db8::5]:8080")));
    }

    @Test
    void leavesOutDefaultPorts()
    {
        HttpServletRequest secure = request("192.0.2.1");
        when(secure.isSecure()).thenReturn(true);
        when(secure.getServerPort()).thenReturn(443);
        assertEquals("https://repo.local", getServerRootUrl(secure));
        // With no forwarded proto, X-Forwarded-Port 443 alone makes the scheme https, and that
        // default port is then left out.
        assertEquals("https://files.example.org", getServerRootUrl(request("10.0.0.1", "X-Forwarded-Host", "files.example.org", "X-Forwarded-Port", "443")));
        // Port 80 on http is the default, so it is dropped.
        assertEquals("http://files.example.org", getServerRootUrl(request("10.0.0.1", "X-Forwarded-Host", "files.example.org:80")));
    }

    private static HttpServletRequest request(String remoteAddr, String... headers)
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn(remoteAddr);
        when(request.getServerName()).thenReturn("repo.local");
        when(request.getServerPort()).thenReturn(8080);
        for (int i = 0; i < headers.length; i += 2)
        {
            when(request.getHeader(headers[i])).thenReturn(headers[i + 1]);
        }
        return request;
    }
}
