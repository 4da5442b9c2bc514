/*
 * Base for the integration tests: one MockOAuth2Server is started before the tests of each
 * subclass and shut down after them, and helpers build an OAuth2Configuration through Dropwizard's
 * YAML factory with its validator and object mapper. Subclasses read the server's recorded
 * requests through the shared static field.
 */
package uk.gov.calronor.oauth2.authentication;

import io.dropwizard.configuration.ConfigurationSourceProvider;
import io.dropwizard.configuration.ResourceConfigurationSourceProvider;
import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.logging.BootstrapLogging;
import io.dropwizard.setup.Environment;

import java.net.URI;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import uk.gov.calronor.oauth2.authentication.configuration.OAuth2Configuration;

/**
 * Starts mock-oauth2-server, the stand-in authorisation server and protected resource, once per test
 * class, and reads configurations as a Dropwizard app does.
 */
public abstract class MockAuthorisationServerTest {

    /**
     * Static so the JUnit class-level hooks can set it; subclasses take its recorded requests in
     * arrival order.
     */
    protected static MockOAuth2Server server;

    static {
        // Runs once when the class loads, ahead of any server or Dropwizard object.
        BootstrapLogging.bootstrap();
    }

    @BeforeAll
    static void startServer() {
        server = new MockOAuth2Server();
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    public static OAuth2Configuration read(final ConfigurationSourceProvider provider, final String path)
            throws Exception {
        final Environment environment = new Environment("test");
        // The dw prefix lets system properties such as dw.clientCredentials.clientId override the
        // YAML, and a failed constraint surfaces from build as a ConfigurationValidationException.
        return new YamlConfigurationFactory<>(OAuth2Configuration.class, environment.getValidator(),
                environment.getObjectMapper(), "dw").build(provider, path);
    }

    /**
     * The example's configuration, pointed at this class's server.
     */
    protected static OAuth2Configuration config() throws Exception {
        // The file's fixed endpoint is swapped for the running server's token URL under the
        // default issuer, so every other key still comes from the file.
        return read(new ResourceConfigurationSourceProvider(), "example-oauth2.yml")
                .setAuthorisationServerEndpoint(server.tokenEndpointUrl("default").uri());
    }

    protected static URI userInfo() {
        return server.userInfoUrl("default").uri();
    }
}
