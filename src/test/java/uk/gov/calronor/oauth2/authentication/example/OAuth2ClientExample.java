/*
 * Command-line demonstration of wiring the OAuth2 feature into a Dropwizard Jersey client outside
 * a running application. A bare Environment supplies the validator and object mapper for reading
 * and validating the configuration file, then the status and body of a GET are printed for each
 * URL argument.
 */
package uk.gov.calronor.oauth2.authentication.example;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.configuration.YamlConfigurationFactory;
import io.dropwizard.logging.BootstrapLogging;
import io.dropwizard.setup.Environment;

import java.io.File;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import uk.gov.calronor.oauth2.authentication.configuration.OAuth2Configuration;
import uk.gov.calronor.oauth2.authentication.feature.OAuthClientCredentialsGrantAuthorizationFeature;

/**
 * Does the part of a Dropwizard app: reads an OAuth2Configuration from the YAML file in args[0],
 * then GETs each further argument through a client with the feature registered.
 */
public class OAuth2ClientExample {

    public static void main(final String[] args) throws Exception {
        BootstrapLogging.bootstrap();
        final Environment environment = new Environment("oauth2-example");
        // With no arguments args[0] throws before anything is read; a file that fails validation
        // makes build throw and nothing is sent.
        final OAuth2Configuration config = new YamlConfigurationFactory<>(OAuth2Configuration.class,
                environment.getValidator(), environment.getObjectMapper(), "dw").build(new File(args[0]));
        final Client client = new JerseyClientBuilder(environment).build("oauth2-example");
        // Registered before any request, so every GET in the loop goes through the feature.
        client.register(new OAuthClientCredentialsGrantAuthorizationFeature(config, environment));
        // Starts at 1 because args[0] is the configuration file; with only that argument no
        // request is made.
        for (int i = 1; i < args.length; i++) {
            final Response response = client.target(args[i]).request().get();
            System.out.println(response.getStatus());
            // Reading the body as a String consumes it, which also releases the connection before
            // the next URL.
            System.out.println(response.readEntity(String.class));
        }
    }
}
