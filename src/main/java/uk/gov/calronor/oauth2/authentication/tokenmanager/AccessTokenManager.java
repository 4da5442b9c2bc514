/*
 * Gets access tokens through the OAuth 2.0 client credentials grant and caches them in a
 * TokenCache. getAccessToken returns the cached token if there is one; otherwise it calls
 * requestAccessToken, which POSTs a form to the configured endpoint. The token is then stored with
 * its lifetime shortened by the configured skew. Client credentials go either in a basic auth
 * header registered on the client or as form parameters, depending on sendClientCredentialsInBody.
 * The same Client is reused for every token request.
 */
package uk.gov.calronor.oauth2.authentication.tokenmanager;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

import uk.gov.calronor.oauth2.authentication.configuration.ClientCredentials;
import uk.gov.calronor.oauth2.authentication.configuration.OAuth2Configuration;
import uk.gov.calronor.oauth2.authentication.entity.AccessTokenResponse;
import uk.gov.calronor.oauth2.authentication.entity.OAuth2ErrorResponse;
import uk.gov.calronor.oauth2.authentication.exception.AccessTokenRequestException;
import uk.gov.calronor.oauth2.authentication.tokencache.TokenCache;

public class AccessTokenManager {

    private final TokenCache tokenCache;
    private final OAuth2Configuration oAuth2Config;
    private final Client client;

    /**
     * Builds a Dropwizard Jersey client from the configured settings and name. Basic auth is
     * registered only here, so a Client passed directly to the other constructor must already
     * carry any authentication it needs.
     */
    private static Client getAuthorizationClient(final OAuth2Configuration oauth2Config, final Environment environment) {
        final Client client = new JerseyClientBuilder(environment)
                .using(oauth2Config.getJerseyClient())
                .build(oauth2Config.getJerseyClientName());

        if (!oauth2Config.sendClientCredentialsInBody()) {
            // unless configured, send the client credentials via the basic auth header
            final ClientCredentials credentials = oauth2Config.getClientCredentials();
            client.register(HttpAuthenticationFeature.basic(
                    credentials.getClientId(),
                    credentials.getClientSecret()));
        }

        return client;
    }

    /**
     * The client passed in is used as given for token requests; nothing is registered on it.
     */
    public AccessTokenManager(final TokenCache tokenCache, final OAuth2Configuration oAuth2Config,
                              final Client client) {
        this.tokenCache = tokenCache;
        this.client = client;
        this.oAuth2Config = oAuth2Config;
    }

    public AccessTokenManager(final TokenCache tokenCache, final OAuth2Configuration oAuth2Config,
                              final Environment environment) {
        this(tokenCache, oAuth2Config, getAuthorizationClient(oAuth2Config, environment));
    }

    public Client getClient() {
        return client;
    }

    public String getAccessToken() {
        // A cached token returns without any HTTP call. On a miss, the response's expiry in
        // seconds minus the skew sets the cache lifetime: expires_in 3600 with a 30s skew caches
        // the token for 3570s.
        return tokenCache.getAccessToken().orElseGet(() -> {
            AccessTokenResponse accessTokenResponse = requestAccessToken();
            final Duration expiresIn =
                    Duration.of(accessTokenResponse.getExpiresIn(), ChronoUnit.SECONDS)
                            .minus(oAuth2Config.getTokenValiditySkew());
            tokenCache.updateToken(accessTokenResponse.getAccessToken(), expiresIn);
            return accessTokenResponse.getAccessToken();
        });
    }

    protected AccessTokenResponse requestAccessToken() {
        final WebTarget target = client.target(oAuth2Config.getAuthorisationServerEndpoint());
        final Invocation.Builder requestBuilder = target.request(MediaType.APPLICATION_JSON_TYPE);
        requestBuilder.accept(MediaType.APPLICATION_JSON_TYPE);

        final Form form = new Form();

        // Body mode sends the credentials under the configured parameter names, "clientId" and
        // "secret" by default. In that mode no basic auth header was registered by
        // getAuthorizationClient.
        if (oAuth2Config.sendClientCredentialsInBody()) {
            form.param(oAuth2Config.getClientIdBodyParameter(),
                    oAuth2Config.getClientCredentials().getClientId());
            form.param(oAuth2Config.getClientSecretBodyParameter(),
                    oAuth2Config.getClientCredentials().getClientSecret());
        }

        form.param("grant_type", "client_credentials");

        // The extra parameters are added after grant_type. Form.param appends values, so a
        // duplicate key such as grant_type is sent twice rather than replaced.
        oAuth2Config.getAdditionalAccessTokenRequestParameters().forEach(form::param);

        Response response = requestBuilder.build("POST", Entity.form(form))
                .invoke();

        // Any status below 300 is read as an AccessTokenResponse.
        if (response.getStatus() < 300) {
            // success response
            return response.readEntity(AccessTokenResponse.class);
        } else {
            // error response
            try {
                // Reading the error body can throw ProcessingException, for example when the body
                // is not JSON. In that case only the HTTP status is reported. The
                // AccessTokenRequestException thrown here is not a ProcessingException, so the
                // catch below does not intercept it. A body read as, say, invalid_client with
                // description "bad secret" gives the message "invalid_client: bad secret".
                OAuth2ErrorResponse error = response.readEntity(OAuth2ErrorResponse.class);
                throw new AccessTokenRequestException(MessageFormat.format("{0}: {1}",
                        error.getError(),
                        error.getErrorDescription()));
            } catch (ProcessingException e) {
                throw new AccessTokenRequestException(MessageFormat.format(
                        "Access token request failed with status {0}",
                        response.getStatus()));
            }
        }
    }
}
