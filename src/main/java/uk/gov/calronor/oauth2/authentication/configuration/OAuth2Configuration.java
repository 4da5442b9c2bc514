package uk.gov.calronor.oauth2.authentication.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.client.JerseyClientConfiguration;
import io.dropwizard.util.Duration;

import java.net.URI;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The configuration for an OAuth2 authorisation server.
 *
 * Example:
 *
 * <pre>
 * <code>
 * authorisationServerEndpoint: http://127.0.0.1:9000/oauth2/token
 * clientCredentials:
 *   clientId: some_client_id
 *   clientSecret: very_secret
 * jerseyClient:
 *   timeout: 1500ms
 * jerseyClientName: my-oauth2-client # optional
 * </code>
 * </pre>
 */
public class OAuth2Configuration {

    @JsonProperty
    @Valid
    @NotNull
    private URI authorisationServerEndpoint;

    @JsonProperty
    @Valid
    @NotNull
    private ClientCredentials clientCredentials;

    /**
     * Defaults apply when the key is absent from the YAML; an explicit null would still replace
     * them.
     */
    @JsonProperty
    private JerseyClientConfiguration jerseyClient = new JerseyClientConfiguration();

    @JsonProperty
    private String jerseyClientName = "oauth2-authorization-client";

    // by default, the client credentials are sent via basic auth. Set this option to true
    // to send the client credentials in the request body instead.
    @JsonProperty
    private boolean sendClientCredentialsInBody = false;

    // the client ID parameter to send when sending the client credentials in the request body
    @JsonProperty
    private String clientIdBodyParameter = "clientId";

    // the client secret parameter to send when sending the client credentials in the request body
    @JsonProperty
    private String clientSecretBodyParameter = "secret";

    // additional parameters to send to .../token request
    @JsonProperty
    private Map<String, String> additionalAccessTokenRequestParameters = Map.of();

    // duration to subtract from the access token expiry
    @JsonProperty
    private Duration tokenValiditySkew = Duration.seconds(0);

    /**
     * Setters below return this so a configuration can be built fluently in code or tests.
     */
    public URI getAuthorisationServerEndpoint() {
        return authorisationServerEndpoint;
    }

    public ClientCredentials getClientCredentials() {
        return clientCredentials;
    }

    public JerseyClientConfiguration getJerseyClient() {
        return jerseyClient;
    }

    public String getJerseyClientName() {
        return jerseyClientName;
    }

    public boolean sendClientCredentialsInBody() {
        return sendClientCredentialsInBody;
    }

    public String getClientIdBodyParameter() {
        return clientIdBodyParameter;
    }

    public String getClientSecretBodyParameter() {
        return clientSecretBodyParameter;
    }

    public Map<String, String> getAdditionalAccessTokenRequestParameters() {
        return additionalAccessTokenRequestParameters;
    }

    /**
     * Converted to java.time at millisecond precision, so sub-millisecond parts of the configured
     * skew are dropped. Example: 1.5s gives a Duration of 1500 ms.
     */
    public java.time.Duration getTokenValiditySkew() {
        return java.time.Duration.of(tokenValiditySkew.toMilliseconds(), ChronoUnit.MILLIS);
    }

    public OAuth2Configuration setAuthorisationServerEndpoint(final URI authorisationServerEndpoint) {
        this.authorisationServerEndpoint = authorisationServerEndpoint;
        return this;
    }

    public OAuth2Configuration setClientCredentials(final ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
        return this;
    }

    public OAuth2Configuration setJerseyClient(final JerseyClientConfiguration jerseyClient) {
        this.jerseyClient = jerseyClient;
        return this;
    }

    public OAuth2Configuration setJerseyClientName(final String jerseyClientName) {
        this.jerseyClientName = jerseyClientName;
        return this;
    }

    public OAuth2Configuration setSendClientCredentialsInBody(final boolean sendClientCredentialsInBody) {
        this.sendClientCredentialsInBody = sendClientCredentialsInBody;
        return this;
    }

    public OAuth2Configuration setClientIdBodyParameter(final String clientIdBodyParameter) {
        this.clientIdBodyParameter = clientIdBodyParameter;
        return this;
    }

    public OAuth2Configuration setClientSecretBodyParameter(final String clientSecretBodyParameter) {
        this.clientSecretBodyParameter = clientSecretBodyParameter;
        return this;
    }

    /**
     * The map is iterated in request order as given; the default Map.of() is immutable, so callers
     * must replace it rather than add to it.
     */
    public OAuth2Configuration setAdditionalAccessTokenRequestParameters(
            final Map<String, String> additionalAccessTokenRequestParameters) {
        this.additionalAccessTokenRequestParameters = additionalAccessTokenRequestParameters;
        return this;
    }

    /**
     * A skew larger than the server's expires_in yields a negative cache lifetime in
     * AccessTokenManager.
     */
    public OAuth2Configuration setTokenValiditySkew(final Duration tokenValiditySkew) {
        this.tokenValiditySkew = tokenValiditySkew;
        return this;
    }
}
