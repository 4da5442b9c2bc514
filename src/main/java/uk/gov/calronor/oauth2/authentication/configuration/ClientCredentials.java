/*
 * Holds the client ID and secret for the client credentials grant, bound from configuration
 * through Jackson and checked by bean validation to be non-empty. The setters return this, so a
 * caller can chain them.
 */
package uk.gov.calronor.oauth2.authentication.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotEmpty;

public class ClientCredentials {

    @JsonProperty
    @NotEmpty
    private String clientId;

    @JsonProperty
    @NotEmpty
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public ClientCredentials setClientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public ClientCredentials setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }
}
