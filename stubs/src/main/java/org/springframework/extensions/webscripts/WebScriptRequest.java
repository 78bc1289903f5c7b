// Stand-in for the repository host's web script framework: a request to a web script.
package org.springframework.extensions.webscripts;

public interface WebScriptRequest {
}
