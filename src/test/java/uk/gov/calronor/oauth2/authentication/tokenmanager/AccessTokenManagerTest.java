/*
 * Checks that AccessTokenManager reports a failed token request as AccessTokenRequestException in
 * two shapes: an OAuth2 error body from the mock server yields a message starting with the error
 * code and description, and a non-JSON 500 from a separate MockWebServer yields a message with
 * only the status.
 */
package uk.gov.calronor.oauth2.authentication.tokenmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.time.Clock;

import javax.ws.rs.client.Client;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

import uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest;
import uk.gov.calronor.oauth2.authentication.exception.AccessTokenRequestException;
import uk.gov.calronor.oauth2.authentication.tokencache.InMemoryTokenCache;

/**
 * Turns the authorisation server's error answers into AccessTokenRequestException.
 */
class AccessTokenManagerTest extends MockAuthorisationServerTest {

    @Test
    void throwsOnErrorResponses() throws Exception {
        final Environment environment = new Environment("test");
        // A plain client with no feature registered, so the manager's own token request goes out
        // unfiltered.
        final Client client = new JerseyClientBuilder(environment).using(config().getJerseyClient()).build("plain");
        final AccessTokenManager manager = new AccessTokenManager(new InMemoryTokenCache(Clock.systemUTC()), config(), client);

        final AccessTokenRequestException oAuth2Error =
                assertThrows(AccessTokenRequestException.class, manager::getAccessToken);
        // The message starts with the error code, a colon and the description; startsWith leaves
        // room for trailing text.
        assertTrue(oAuth2Error.getMessage().startsWith("invalid_client: client authentication failed"),
                oAuth2Error.getMessage());

        // Removes the failed token request from the mock server's queue so later tests in the
        // class do not take it.
        server.takeRequest();

        // A separate server, closed by try-with-resources, serves the one enqueued response; the
        // manager reaches it only through the configured endpoint.
        try (MockWebServer failing = new MockWebServer()) {
            failing.enqueue(new MockResponse().setResponseCode(500).setBody("<html>down</html>"));
            final AccessTokenManager failingManager = new AccessTokenManager(new InMemoryTokenCache(Clock.systemUTC()),
                    config().setAuthorisationServerEndpoint(failing.url("/token").uri()), client);
            final AccessTokenRequestException otherError =
                    assertThrows(AccessTokenRequestException.class, failingManager::getAccessToken);
            // For this non-JSON body the message carries only the status code and no body text.
            assertEquals("Access token request failed with status 500", otherError.getMessage());
        }
    }
}
