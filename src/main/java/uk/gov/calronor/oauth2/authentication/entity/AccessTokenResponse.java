package uk.gov.calronor.oauth2.authentication.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Success body of the token endpoint; expires_in is in seconds, and other members such as
 * token_type and scope are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    /**
     * Stays 0 when a response leaves expires_in out, since a primitive long has no null to fall
     * back to.
     */
    @JsonProperty("expires_in")
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
