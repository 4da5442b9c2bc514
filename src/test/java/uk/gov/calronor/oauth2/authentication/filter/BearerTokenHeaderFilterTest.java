/*
 * Checks that a client with the OAuth2 feature answers 400 to a request that already carries its
 * own Authorization header, without contacting the mock server at all.
 */
package uk.gov.calronor.oauth2.authentication.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

import uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest;
import uk.gov.calronor.oauth2.authentication.feature.OAuthClientCredentialsGrantAuthorizationFeature;

/**
 * Leaves a request's own Authorization header alone.
 */
class BearerTokenHeaderFilterTest extends MockAuthorisationServerTest {

    @Test
    void refusesARequestThatAlreadyHasAuthorization() throws Exception {
        final Environment environment = new Environment("test");
        final Client client = new JerseyClientBuilder(environment).build("app")
                .register(new OAuthClientCredentialsGrantAuthorizationFeature(config(), environment));

        // The 400 is produced on the client side, since the next line shows that neither the token
        // endpoint nor userinfo saw a request.
        assertEquals(400, client.target(userInfo()).request().header("Authorization", "Basic eDp5").get().getStatus());
        // With nothing arriving within half a second the server's takeRequest throws, which is how
        // the test proves no request was sent.
        assertThrows(RuntimeException.class, () -> server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
