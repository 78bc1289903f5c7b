// Stand-in for the repository host's web script framework: a request that wraps another one.
package org.springframework.extensions.webscripts;

public interface WrappingWebScriptRequest extends WebScriptRequest {

    WebScriptRequest getNext();
}
