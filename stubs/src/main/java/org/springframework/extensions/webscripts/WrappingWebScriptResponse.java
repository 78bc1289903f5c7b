// Stand-in for the repository host's web script framework: a response that wraps another one.
package org.springframework.extensions.webscripts;

public interface WrappingWebScriptResponse extends WebScriptResponse {

    WebScriptResponse getNext();
}
