/*
 * Client request filter that puts an OAuth 2.0 bearer token into the Authorization header. The
 * token comes from the shared AccessTokenManager, which may serve it from its cache or fetch a new
 * one. Failures abort the request locally instead of letting an unauthenticated request go out.
 */
package uk.gov.calronor.oauth2.authentication.filter;

import java.io.IOException;
import java.text.MessageFormat;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.gov.calronor.oauth2.authentication.exception.AccessTokenRequestException;
import uk.gov.calronor.oauth2.authentication.tokenmanager.AccessTokenManager;

public class BearerTokenHeaderFilter implements ClientRequestFilter {
    private static final Logger LOG = LoggerFactory.getLogger(BearerTokenHeaderFilter.class);

    private static final String BEARER_TOKEN_FORMAT = "Bearer {0}";
    private final AccessTokenManager accessTokenManager;

    public BearerTokenHeaderFilter(final AccessTokenManager accessTokenManager) {
        this.accessTokenManager = accessTokenManager;
    }

    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        final MultivaluedMap<String, Object> headers =
                requestContext.getHeaders();
        // Aborting with 400 means the request is never sent, and the caller gets this local
        // response instead.
        if (headers.containsKey(HttpHeaders.AUTHORIZATION)) {
            // never overwrite any authorisation present on the request
            requestContext.abortWith(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Authorization header already exists on request")
                    .build());
            return;
        }
        try {
            // getAccessToken runs on every request, and on a cache miss it blocks while a token
            // request goes to the authorisation server. For example, a token "abc" produces
            // "Bearer abc".
            headers.add(HttpHeaders.AUTHORIZATION,
                    MessageFormat.format(BEARER_TOKEN_FORMAT, accessTokenManager.getAccessToken()));
        } catch (AccessTokenRequestException e) {
            // Only AccessTokenRequestException is turned into a local 401 response. Any other
            // exception from the token manager propagates to the caller unchanged.
            LOG.warn("Unable to get access token", e);
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                    .entity("Unable to get access token")
                    .build());
        }
    }
}
