/*
 * Unchecked exception raised when no access token can be obtained.
 */
package uk.gov.calronor.oauth2.authentication.exception;

public class AccessTokenRequestException extends RuntimeException {

    public AccessTokenRequestException(final String message) {
        super(message);
    }
}
