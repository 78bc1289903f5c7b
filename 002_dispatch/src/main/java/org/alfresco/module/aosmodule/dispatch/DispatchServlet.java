package org.alfresco.module.aosmodule.dispatch;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Redirects every request to the server root webapp to the same path under
 * the repository's AOS endpoint on the resolved Alfresco server root.
 */
public class DispatchServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final String AOS_PATH = "/alfresco/aos";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String query = request.getQueryString();
        response.sendRedirect(DispatchServerUrlResolver.resolveServerRootUrl(request, getServletContext())
                + AOS_PATH + request.getRequestURI() + (query != null ? "?" + query : ""));
    }
}
