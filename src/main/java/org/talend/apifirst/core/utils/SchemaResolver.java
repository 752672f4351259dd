package org.talend.apifirst.core.utils;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the component schemas that an operation snapshot uses, so its YAML has no dangling
 * schema reference.
 */
public final class SchemaResolver {

    private static final String LOCAL_SCHEMA_REF_PREFIX = "#/components/schemas/";

    private SchemaResolver() {
    }

    /**
     * Returns, by name and in the order found, every component schema referenced anywhere under
     * the snapshot's paths, then every schema those refer to in turn. Names missing from the
     * components are left out.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Schema> collectSchemas(OpenAPI snapshot, Components components) {
        Map<String, Schema> used = new LinkedHashMap<>();
        if (snapshot == null || snapshot.getPaths() == null || components == null || components.getSchemas() == null) {
            return used;
        }
        collect(snapshot.getPaths(), components.getSchemas(), used);
        return used;
    }

    @SuppressWarnings("rawtypes")
    private static void collect(Object model, Map<String, Schema> available, Map<String, Schema> used) {
        JsonNode tree = Json.mapper().valueToTree(model);
        for (JsonNode ref : tree.findValues("$ref")) {
            if (!ref.isTextual() || !ref.textValue().startsWith(LOCAL_SCHEMA_REF_PREFIX)) {
                continue;
            }
            // Undoes JSON Pointer escaping, "~1" before "~0", as the diff does.
            String name = ref.textValue().substring(LOCAL_SCHEMA_REF_PREFIX.length())
                    .replace("~1", "/").replace("~0", "~");
            Schema schema = available.get(name);
            // A schema already collected is not walked again, which ends a ref cycle.
            if (schema != null && used.putIfAbsent(name, schema) == null) {
                collect(schema, available, used);
            }
        }
    }
}
