/*
 * Checks how OAuth2Configuration binds from YAML through the shared read helper: the bundled
 * example must yield its own values plus defaults for the keys it omits, and a document without
 * client credentials must fail validation.
 */
package uk.gov.calronor.oauth2.authentication.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.gov.calronor.oauth2.authentication.MockAuthorisationServerTest.read;

import io.dropwizard.configuration.ConfigurationValidationException;
import io.dropwizard.configuration.ResourceConfigurationSourceProvider;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Reads configurations from YAML as a Dropwizard app does.
 */
class OAuth2ConfigurationTest {

    @Test
    void readsTheExampleWithDefaultsForTheKeysItLeavesOut() throws Exception {
        // Read from the classpath and left unchanged, so the endpoint is the literal from the file
        // rather than a running server's URL.
        final OAuth2Configuration config = read(new ResourceConfigurationSourceProvider(), "example-oauth2.yml");

        assertEquals(URI.create("http://127.0.0.1:9000/default/token"), config.getAuthorisationServerEndpoint());
        assertEquals("some_client_id", config.getClientCredentials().getClientId());
        assertEquals("very_secret", config.getClientCredentials().getClientSecret());
        // Each value below is pinned exactly, so changing a default in the configuration class or
        // editing the example file breaks this test.
        assertEquals(Duration.ofSeconds(30), config.getTokenValiditySkew());
        assertFalse(config.getJerseyClient().isGzipEnabledForRequests());
        assertEquals("oauth2-authorization-client", config.getJerseyClientName());
        assertEquals("clientId", config.getClientIdBodyParameter());
        assertEquals("secret", config.getClientSecretBodyParameter());
        assertFalse(config.sendClientCredentialsInBody());
    }

    @Test
    void requiresClientCredentials() {
        // Only the endpoint is given, so the YAML binds and the failure has to come from
        // validating the missing clientCredentials.
        final byte[] yaml = "authorisationServerEndpoint: http://127.0.0.1:9000/default/token\n"
                .getBytes(StandardCharsets.UTF_8);

        final ConfigurationValidationException e = assertThrows(ConfigurationValidationException.class,
                () -> read(path -> new ByteArrayInputStream(yaml), "no-credentials.yml"));
        assertTrue(e.getMessage().contains("clientCredentials"));
    }
}
