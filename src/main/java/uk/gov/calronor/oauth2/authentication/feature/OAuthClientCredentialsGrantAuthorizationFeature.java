package uk.gov.calronor.oauth2.authentication.feature;

import io.dropwizard.setup.Environment;

import java.time.Clock;

import javax.ws.rs.Priorities;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import uk.gov.calronor.oauth2.authentication.configuration.OAuth2Configuration;
import uk.gov.calronor.oauth2.authentication.filter.BearerTokenHeaderFilter;
import uk.gov.calronor.oauth2.authentication.tokencache.InMemoryTokenCache;
import uk.gov.calronor.oauth2.authentication.tokencache.TokenCache;
import uk.gov.calronor.oauth2.authentication.tokenmanager.AccessTokenManager;

/**
 * <p>
 * {@link Feature Jersey feature} that enables adding OAuth 2.0 access bearer tokens to JAX-RS client requests transparently.
 * </p>
 *
 * <p>
 * Usage:
 *
 * <pre>
 * <code>
 *  // register the feature with a Jersey client
 *  Client client = ClientBuilder.newClient().register(new OAuthClientCredentialsGrantAuthorizationFeature(oauth2Config, environment));
 *
 *  // the client will now get an access token from the authorisation server,
 *  // add this to the request headers and then forward the request (replacing the example.com with a valid url).
 *  Invocation.Builder request = client.target("https://example.com").request("application/json");
 *  Response response = request.get();
 * </code>
 * </pre>
 * </p>
 */
public class OAuthClientCredentialsGrantAuthorizationFeature implements Feature {

    private final AccessTokenManager accessTokenManager;

    public OAuthClientCredentialsGrantAuthorizationFeature(final AccessTokenManager accessTokenManager) {
        this.accessTokenManager = accessTokenManager;
    }

    /**
     * Uses the given client as-is for the token request, so any basic auth for the credentials
     * must already be registered on it.
     */
    public OAuthClientCredentialsGrantAuthorizationFeature(final OAuth2Configuration oAuth2Config,
                                                           final Client client) {
        this(new AccessTokenManager(new InMemoryTokenCache(Clock.systemDefaultZone()), oAuth2Config, client));
    }

    public OAuthClientCredentialsGrantAuthorizationFeature(final TokenCache tokenCache,
                                                           final OAuth2Configuration oAuth2Config,
                                                           final Environment environment) {
        this(new AccessTokenManager(tokenCache, oAuth2Config, environment));
    }

    /**
     * Builds a dedicated Dropwizard client for the authorisation server plus an in-memory cache on
     * the system clock.
     */
    public OAuthClientCredentialsGrantAuthorizationFeature(final OAuth2Configuration oAuth2Config,
                                                           final Environment environment) {
        this(new AccessTokenManager(new InMemoryTokenCache(Clock.systemDefaultZone()), oAuth2Config, environment));
    }

    /**
     * Registers the filter at authorization priority so it runs before filters with larger
     * priority values; the feature always reports itself enabled.
     */
    @Override
    public boolean configure(final FeatureContext context) {
        context.register(new BearerTokenHeaderFilter(accessTokenManager), Priorities.AUTHORIZATION);
        return true;
    }

    /**
     * Exposed so callers can reach the shared cache and client, for example to clear a rejected
     * token.
     */
    public AccessTokenManager getAccessTokenManager() {
        return accessTokenManager;
    }
}
