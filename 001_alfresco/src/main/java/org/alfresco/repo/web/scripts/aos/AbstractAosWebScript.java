/*
 * Lets web scripts reach the servlet request and response hidden behind any number of wrapping
 * layers. Each helper follows getNext until the object is no longer a wrapper. It then returns the
 * servlet object if the innermost one is servlet-backed and null otherwise, so subclasses must
 * check for null.
 */
package org.alfresco.repo.web.scripts.aos;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.extensions.webscripts.AbstractWebScript;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.WebScriptResponse;
import org.springframework.extensions.webscripts.WrappingWebScriptRequest;
import org.springframework.extensions.webscripts.WrappingWebScriptResponse;
import org.springframework.extensions.webscripts.servlet.WebScriptServletRequest;
import org.springframework.extensions.webscripts.servlet.WebScriptServletResponse;

public abstract class AbstractAosWebScript extends AbstractWebScript {

    protected HttpServletRequest findServletRequest(WebScriptRequest wsr) {
        // The loop stops at the first non-wrapper. A null argument is not an instance of either
        // type, so it passes straight through to a null result.
        while (wsr instanceof WrappingWebScriptRequest) {
            wsr = ((WrappingWebScriptRequest) wsr).getNext();
        }

        if (wsr instanceof WebScriptServletRequest) {
            return ((WebScriptServletRequest) wsr).getHttpServletRequest();
        } else {
            return null;
        }
    }

    protected HttpServletResponse findServletResponse(WebScriptResponse wsr) {
        while (wsr instanceof WrappingWebScriptResponse) {
            wsr = ((WrappingWebScriptResponse) wsr).getNext();
        }

        if (wsr instanceof WebScriptServletResponse) {
            return ((WebScriptServletResponse) wsr).getHttpServletResponse();
        } else {
            return null;
        }
    }

}
