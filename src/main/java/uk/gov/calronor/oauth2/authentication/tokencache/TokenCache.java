/*
 * Storage contract for one access token, used by AccessTokenManager to avoid a token request on
 * every call.
 */
package uk.gov.calronor.oauth2.authentication.tokencache;

import java.time.Duration;
import java.util.Optional;

public interface TokenCache {

    Optional<String> getAccessToken();

    TokenCache updateToken(String accessToken, Duration expiresIn);

    TokenCache clear();
}
