/*
 * Checks AdditionalHeaderFilter, which takes a map from header name to value supplier, against the
 * mock server's userinfo resource, with no token involved.
 */
package uk.gov.calronor.oauth2.authentication.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.setup.Environment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

import uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest;

/**
 * Adds a header computed per request to a Dropwizard client's requests.
 */
class AdditionalHeaderFilterTest extends MockAuthorisationServerTest {

    @Test
    void addsTheSuppliersValueToEachRequest() {
        final AtomicInteger count = new AtomicInteger();
        // The supplier counts its calls, so the values show it runs once per request: id-1, then
        // id-2.
        final Client client = new JerseyClientBuilder(new Environment("test")).build("app")
                .register(new AdditionalHeaderFilter(Map.of("X-Request-Id", () -> "id-" + count.incrementAndGet())));

        client.target(userInfo()).request().get().close();
        client.target(userInfo()).request().header("X-Request-Id", "given").get().close();

        assertEquals("id-1", server.takeRequest().getHeader("X-Request-Id"));
        // A header already set on the request is kept and the filter's value appended, which the
        // server records as one comma-joined value.
        assertEquals("given,id-2", server.takeRequest().getHeader("X-Request-Id"));
    }
}
