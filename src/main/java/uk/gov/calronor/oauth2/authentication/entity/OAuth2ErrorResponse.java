/*
 * Receives the JSON error body returned by the authorisation server. Only error is required; the
 * description and URI may be absent and then stay null.
 */
package uk.gov.calronor.oauth2.authentication.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class OAuth2ErrorResponse {

    @JsonProperty
    @NotNull
    @NotEmpty
    private String error;

    /**
     * The explicit names map the snake_case JSON keys onto these camelCase fields.
     */
    @JsonProperty("error_description")
    private String errorDescription;

    @JsonProperty("error_uri")
    private URI errorURI;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public URI getErrorURI() {
        return errorURI;
    }
}
