/*
 * Drives the feature with an InMemoryTokenCache on a hand-controlled clock and checks, from the
 * order of the server's recorded requests, when a new token is fetched: reused while fresh,
 * fetched again after expiry less the skew, and fetched again after an explicit clear.
 */
package uk.gov.calronor.oauth2.authentication.tokencache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

import uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest;
import uk.gov.calronor.oauth2.authentication.feature.OAuthClientCredentialsGrantAuthorizationFeature;

/**
 * Moves the cache's clock past the token's lifetime less the example's 30 second skew.
 */
class InMemoryTokenCacheTest extends MockAuthorisationServerTest {

    /**
     * Mutable field read by the clock below; the test moves time by assigning it, with no real
     * waiting.
     */
    private Instant now = Instant.now();

    /**
     * Anonymous Clock whose instant is always the current value of now; its zone plays no part in
     * expiry checks.
     */
    private final Clock clock = new Clock() {
        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(final ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    };

    @Test
    void fetchesANewTokenOnceExpiredOrCleared() throws Exception {
        final Environment environment = new Environment("test");
        final TokenCache cache = new InMemoryTokenCache(clock);
        final Client client = new JerseyClientBuilder(environment).build("app")
                .register(new OAuthClientCredentialsGrantAuthorizationFeature(cache, config(), environment));
        final Instant start = now;

        // At 0 the first token is fetched; the expected paths require the cached lifetime, less
        // the 30 second skew, to end after 3560 and by 3570, so 3560 reuses the token and at 3570
        // the clock is no longer before expiry and a second token is fetched.
        for (final long seconds : new long[] {0, 3560, 3570}) {
            now = start.plusSeconds(seconds);
            assertEquals(200, client.target(userInfo()).request().get().getStatus());
        }
        // Clearing empties the cache without moving the clock, so the next request fetches a third
        // token.
        cache.clear();
        assertEquals(200, client.target(userInfo()).request().get().getStatus());

        final List<String> paths = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            paths.add(server.takeRequest().getPath());
        }
        // Seven requests: three token fetches, each followed by the userinfo call that needed it,
        // plus the reuse at 3560.
        assertEquals(List.of("/default/token", "/default/userinfo", "/default/userinfo",
                "/default/token", "/default/userinfo", "/default/token", "/default/userinfo"), paths);
    }
}
