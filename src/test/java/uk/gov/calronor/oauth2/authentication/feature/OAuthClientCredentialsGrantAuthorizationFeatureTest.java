/*
 * Integration tests of OAuthClientCredentialsGrantAuthorizationFeature against the mock server:
 * requests through a client with the feature must carry a bearer token got from one token request,
 * whose credentials go either in a Basic header or, when configured, in the form body under
 * configurable names. Each test drains the server's recorded requests in order, token request
 * first, so no leftover request is taken by a later test.
 */
package uk.gov.calronor.oauth2.authentication.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

import uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest;
import uk.gov.calronor.oauth2.authentication.configuration.OAuth2Configuration;

/**
 * Registers the feature on a Dropwizard client and calls the stand-in's userinfo resource.
 */
class OAuthClientCredentialsGrantAuthorizationFeatureTest extends MockAuthorisationServerTest {

    /**
     * JUnit creates a test instance per method, so each test gets its own Environment shared by
     * the feature and every client it builds.
     */
    private final Environment environment = new Environment("test");

    @Test
    void addsOneBearerTokenFetchedWithBasicAuthToEachRequest() throws Exception {
        // The extra scope=read pair is expected in the token request form, checked below.
        final OAuth2Configuration config = config().setAdditionalAccessTokenRequestParameters(Map.of("scope", "read"));
        final OAuthClientCredentialsGrantAuthorizationFeature feature =
                new OAuthClientCredentialsGrantAuthorizationFeature(config, environment);
        final Client client = new JerseyClientBuilder(environment).build("app").register(feature);

        assertEquals(200, client.target(userInfo()).request().get().getStatus());
        // The second call must reuse the cached token, so the server records three requests: one
        // token request, then two userinfo requests.
        assertEquals(200, client.target(userInfo()).request().get().getStatus());

        final RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("/default/token", tokenRequest.getPath());
        // Expected value is Basic followed by Base64 of clientId:secret from the example
        // configuration.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(
                "some_client_id:very_secret".getBytes(StandardCharsets.UTF_8)), tokenRequest.getHeader("Authorization"));
        final String form = tokenRequest.getBody().readUtf8();
        assertTrue(form.contains("grant_type=client_credentials"), form);
        assertTrue(form.contains("scope=read"), form);
        // No second fetch happened, so the token the manager holds now is the one fetched above
        // and must appear on both resource requests.
        final String bearer = "Bearer " + feature.getAccessTokenManager().getAccessToken();
        for (int i = 0; i < 2; i++) {
            final RecordedRequest resourceRequest = server.takeRequest();
            assertEquals("/default/userinfo", resourceRequest.getPath());
            assertEquals(bearer, resourceRequest.getHeader("Authorization"));
        }
    }

    @Test
    void sendsCredentialsInTheFormUnderTheConfiguredNames() throws Exception {
        // A separate client built from the configuration's Jersey settings is handed to the
        // feature for its token requests in place of an Environment.
        final Client tokenClient = new JerseyClientBuilder(environment).using(config().getJerseyClient()).build("token");
        final Client client = new JerseyClientBuilder(environment).build("app")
                .register(new OAuthClientCredentialsGrantAuthorizationFeature(config().setSendClientCredentialsInBody(true)
                        .setClientIdBodyParameter("client_id").setClientSecretBodyParameter("client_secret"), tokenClient));

        assertEquals(200, client.target(userInfo()).request().get().getStatus());
        final RecordedRequest tokenRequest = server.takeRequest();
        assertNull(tokenRequest.getHeader("Authorization"));
        final String form = tokenRequest.getBody().readUtf8();
        // With credentials in the body, no Authorization header is sent and the configured names
        // replace the default body parameters.
        assertTrue(form.contains("client_id=some_client_id&client_secret=very_secret"), form);
        // Drains the userinfo request so the next takeRequest returns the following token request.
        server.takeRequest();

        // Same setup but keeping the default body names, which the mock server does not accept, so
        // the token request fails.
        final Client defaultNamesClient = new JerseyClientBuilder(environment).build("default-names")
                .register(new OAuthClientCredentialsGrantAuthorizationFeature(
                        config().setSendClientCredentialsInBody(true), tokenClient));
        final Response refused = defaultNamesClient.target(userInfo()).request().get();
        // A failed token fetch reaches the caller as 401 with this fixed body; the takeRequest
        // after it removes the failed token request.
        assertEquals(401, refused.getStatus());
        assertEquals("Unable to get access token", refused.readEntity(String.class));
        server.takeRequest();
    }
}
