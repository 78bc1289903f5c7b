// Stand-in for the repository host's web script framework: a web script response over a servlet response.
package org.springframework.extensions.webscripts.servlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.extensions.webscripts.WebScriptResponse;

public class WebScriptServletResponse implements WebScriptResponse {

    private final HttpServletResponse response;

    public WebScriptServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    public void setContentEncoding(String contentEncoding) {
        response.setCharacterEncoding(contentEncoding);
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public Writer getWriter() throws IOException {
        return response.getWriter();
    }
}
