// Stand-in for the repository host's authentication failure.
package org.alfresco.repo.security.authentication;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
