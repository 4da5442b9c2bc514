/*
 * Adds headers to each outgoing client request. Each value comes from a supplier stored in a map
 * keyed by header name.
 */
package uk.gov.calronor.oauth2.authentication.filter;

import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

public class AdditionalHeaderFilter implements ClientRequestFilter {
    private Map<String, Supplier<String>> headerSupplierMap;

    // map of header key name to a supplier that returns the value to use
    public AdditionalHeaderFilter(Map<String, Supplier<String>> headerSupplierMap) {
        this.headerSupplierMap = headerSupplierMap;
    }

    @Override
    public void filter(final ClientRequestContext requestContext) {
        final MultivaluedMap<String, Object> headers =
                requestContext.getHeaders();

        // The suppliers run again on every request, so their values can change over time. add
        // appends a value rather than replacing one, so a header already on the request gains a
        // second value.
        headerSupplierMap.forEach((k, v) -> headers.add(k, v.get()));
    }
}
