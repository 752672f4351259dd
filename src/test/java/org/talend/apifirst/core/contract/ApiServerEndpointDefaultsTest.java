/*
 * Checks how ApiServerEndpointDefaults splits an OpenAPI server URL into a port, a servlet context
 * path and an API base path. It also covers how path fragments are joined, how server variables
 * are filled from their defaults, and which servers are reported as warnings. Contracts are built
 * by putting a fixed openapi/info header before the given YAML and loading the result with
 * ApiContractLoader.
 */
package org.talend.apifirst.core.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

import org.junit.jupiter.api.Test;

class ApiServerEndpointDefaultsTest {

    private static OpenAPI contract(String yaml) {
        return new ApiContractLoader().loadFromString("openapi: 3.0.3\ninfo: {title: Orders, version: '1'}\n" + yaml, null)
                .getOpenApi();
    }

    @Test
    void serverUrlGivesPortServicesContextAndBasePath() {
        // A leading /services segment becomes the context path and the rest becomes the base path,
        // with its trailing slash dropped: /services/orders/ gives /services and /orders.
        ApiServerEndpointDefaults services = ApiServerEndpointDefaults.fromServerUrl("http://host:9092/services/orders/");
        assertEquals("9092", services.getServerPort());
        assertEquals("/services", services.getServletContextPath());
        assertEquals("/orders", services.getApiBasePath());

        // With no explicit port the port is null. With no /services segment the context is / and
        // the whole path becomes the base.
        ApiServerEndpointDefaults plain = ApiServerEndpointDefaults.fromServerUrl("https://host/api/v1");
        assertNull(plain.getServerPort());
        assertEquals("/", plain.getServletContextPath());
        assertEquals("/api/v1", plain.getApiBasePath());

        // joinPaths does not repeat a context that the base already starts with, treats / as
        // adding nothing, adds a leading slash and drops a trailing one. A null contract falls
        // back to a root base path.
        assertEquals("/services/orders", ApiServerEndpointDefaults.joinPaths("/services", "/services/orders"));
        assertEquals("/services", ApiServerEndpointDefaults.joinPaths("/services", "/"));
        assertEquals("/orders", ApiServerEndpointDefaults.joinPaths(null, "orders/"));
        assertEquals("/", ApiServerEndpointDefaults.fromOpenApi(null).getApiBasePath());
    }

    @Test
    void variablesResolveFromDefaultsAndOtherServerBasesAreWarned() {
        ApiServerEndpointDefaults defaults = ApiServerEndpointDefaults.fromOpenApi(contract("""
                servers:
                  - url: http://{host}:{port}/services/{base}
                    variables:
                      host: {default: localhost}
                      port: {default: '8088'}
                      base: {default: orders}
                paths:
                  /items:
                    servers: [{url: /services/legacy}]
                    get:
                      servers: [{url: 'http://other:1/services/orders'}]
                      responses: {'200': {description: ok}}
                """));
        assertEquals("8088", defaults.getServerPort());
        assertEquals("/orders", defaults.getApiBasePath());
        // The operation server has the same base on another port: only the path server is warned.
        assertEquals(List.of("OpenAPI path /items uses server base path /services/legacy,"
                + " but tAPIContract publishes one endpoint at /services/orders."), defaults.getWarnings());
    }

    @Test
    void unresolvableServerUrlFallsBackToRootWithWarnings() {
        // The host variable has only an enum and no default, so the URL cannot be resolved. Three
        // warnings follow in order: the missing default, the leftover variable and the failed
        // parse. The port falls back to null and the base path to /.
        ApiServerEndpointDefaults defaults = ApiServerEndpointDefaults.fromOpenApi(contract("""
                servers:
                  - url: http://{host}/services/orders
                    variables:
                      host: {enum: [a, b]}
                paths: {}
                """));
        assertNull(defaults.getServerPort());
        assertEquals("/", defaults.getApiBasePath());
        List<String> warnings = defaults.getWarnings();
        assertTrue(warnings.get(0).contains("has no default"), warnings::toString);
        assertTrue(warnings.get(1).contains("still contains unresolved variables"), warnings::toString);
        assertTrue(warnings.get(2).startsWith("Unable to parse OpenAPI server URL"), warnings::toString);
    }
}
