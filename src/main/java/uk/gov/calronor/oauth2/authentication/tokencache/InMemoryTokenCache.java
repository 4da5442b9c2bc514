/*
 * Keeps a single access token with an absolute expiry instant taken from an injected clock, and
 * reports it absent once that clock reaches the expiry or after clear. All three methods
 * synchronise on the instance, so a reader never sees one token paired with another token's
 * expiry.
 */
package uk.gov.calronor.oauth2.authentication.tokencache;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

/**
 * Holds one access token in memory until the clock reaches its expiry; shared by all request
 * threads of a client.
 */
public class InMemoryTokenCache implements TokenCache {

    private final Clock clock;
    private String accessToken;
    private Instant expiresAt;

    public InMemoryTokenCache(final Clock clock) {
        this.clock = clock;
    }

    @Override
    public synchronized Optional<String> getAccessToken() {
        // The constructor and clear leave both fields null, so checking the token first keeps
        // isBefore from seeing a null expiry; isBefore is strict, so an expiry equal to the
        // current instant already counts as expired.
        if (accessToken == null || !clock.instant().isBefore(expiresAt)) {
            return Optional.empty();
        }
        return Optional.of(accessToken);
    }

    @Override
    public synchronized TokenCache updateToken(final String accessToken, final Duration expiresIn) {
        this.accessToken = accessToken;
        // Expiry is fixed at update time, so later clock moves shorten the remaining life: an
        // update at instant T with expiresIn of 3570 seconds makes the token absent from T plus
        // 3570 seconds onward.
        this.expiresAt = clock.instant().plus(expiresIn);
        return this;
    }

    @Override
    public synchronized TokenCache clear() {
        accessToken = null;
        expiresAt = null;
        return this;
    }
}
