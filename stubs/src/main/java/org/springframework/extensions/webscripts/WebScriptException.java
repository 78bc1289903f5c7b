// Stand-in for the repository host's web script framework: a failure that the host answers with its HTTP status.
package org.springframework.extensions.webscripts;

public class WebScriptException extends RuntimeException {

    private final int status;

    public WebScriptException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
