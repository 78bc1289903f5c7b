/*
 * Runs DispatchServlet on mocked requests and checks the redirect target: a non-blank
 * aos.baseUrlOverwrite init parameter decides the server root, otherwise forwarded headers or the
 * request's own server name and port do, and the AOS path, request URI and query follow.
 */
package org.alfresco.module.aosmodule.dispatch;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class DispatchServletTest
{
    /**
     * One mock shared by all calls in a test, so an init parameter stubbed in one step holds until
     * it is stubbed again.
     */
    private final ServletContext servletContext = mock(ServletContext.class);

    @Test
    void redirectsToAosEndpointUnderForwardedServerRoot() throws Exception
    {
        HttpServletRequest request = request();
        // With these headers the expected root takes https and files.example.org and no port,
        // rather than localhost:8081.
        when(request.getHeader("X-Forwarded-Proto")).thenReturn("https");
        when(request.getHeader("X-Forwarded-Host")).thenReturn("files.example.org");
        assertRedirect(request, "https://files.example.org/alfresco/aos/docs/a.docx?x=1");
    }

    @Test
    void configuredBaseUrlWinsOverRequestUnlessBlank() throws Exception
    {
        when(servletContext.getInitParameter("aos.baseUrlOverwrite")).thenReturn("http://repo.example:8080/alfresco");
        assertRedirect(request(), "http://repo.example:8080/alfresco/aos/docs/a.docx?x=1");
        when(servletContext.getInitParameter("aos.baseUrlOverwrite")).thenReturn(" ");
        assertRedirect(request(), "http://localhost:8081/alfresco/aos/docs/a.docx?x=1");
    }

    private HttpServletRequest request()
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        when(request.getServerName()).thenReturn("localhost");
        when(request.getServerPort()).thenReturn(8081);
        when(request.getRequestURI()).thenReturn("/docs/a.docx");
        when(request.getQueryString()).thenReturn("x=1");
        return request;
    }

    private void assertRedirect(HttpServletRequest request, String location) throws Exception
    {
        ServletConfig servletConfig = mock(ServletConfig.class);
        when(servletConfig.getServletContext()).thenReturn(servletContext);
        DispatchServlet servlet = new DispatchServlet();
        // init stores the config, so getServletContext inside service returns the mocked context.
        servlet.init(servletConfig);
        HttpServletResponse response = mock(HttpServletResponse.class);
        servlet.service(request, response);
        verify(response).sendRedirect(location);
    }
}
