// Stand-in for the repository host's web script framework: a web script request over a servlet request.
package org.springframework.extensions.webscripts.servlet;

import javax.servlet.http.HttpServletRequest;

import org.springframework.extensions.webscripts.WebScriptRequest;

public class WebScriptServletRequest implements WebScriptRequest {

    private final HttpServletRequest request;

    public WebScriptServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }
}
