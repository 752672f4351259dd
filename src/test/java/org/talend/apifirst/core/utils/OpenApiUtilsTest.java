/*
 * Exercises OpenApiUtils on one shared pets contract. Its helpers parse YAML into an OpenAPI
 * model, take a copied snapshot of one operation together with the component schemas it reaches,
 * keep a chosen set of operations, and pack metadata with YAML into a memo string. The tests also
 * cover reading a file and the exceptions raised for missing, blank or non-mapping input.
 */
package org.talend.apifirst.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.v3.oas.models.OpenAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.apifirst.core.model.OperationKey;

class OpenApiUtilsTest {

    /**
     * Pet reaches Tag through items, Tag refers to itself and to an undefined Missing schema, and
     * Order is reached only from POST /orders, so a snapshot of GET /pets/{id} tests following
     * refs transitively, handling cycles and leaving out unrelated schemas.
     */
    private static final String PETS = """
            openapi: 3.0.3
            info: {title: Pets, version: '1'}
            paths:
              /pets/{id}:
                parameters: [{name: id, in: path, required: true, schema: {type: string}}]
                get:
                  responses:
                    '200':
                      description: ok
                      content: {application/json: {schema: {$ref: '#/components/schemas/Pet'}}}
                delete:
                  responses: {'204': {description: gone}}
              /orders:
                post:
                  requestBody: {content: {application/json: {schema: {$ref: '#/components/schemas/Order'}}}}
                  responses: {'201': {description: created}}
            components:
              schemas:
                Pet:
                  type: object
                  properties:
                    tags: {type: array, items: {$ref: '#/components/schemas/Tag'}}
                Tag:
                  type: object
                  properties:
                    parent: {$ref: '#/components/schemas/Tag'}
                    extra: {allOf: [{$ref: '#/components/schemas/Missing'}]}
                Order: {type: object, properties: {id: {type: integer}}}
            """;

    @Test
    void operationSnapshotHoldsOnlyTheSchemasItReaches() {
        OpenAPI api = OpenApiUtils.readFromYamlString(PETS);
        // The method is given in lower case here, showing that lookup accepts either case.
        OpenAPI snapshot = OpenApiUtils.buildOperationSnapshot(api, new OperationKey("/pets/{id}", "get"));

        assertEquals(Set.of("/pets/{id}"), snapshot.getPaths().keySet());
        // The path keeps only the requested get; the delete on the same path is dropped.
        assertEquals(1, snapshot.getPaths().get("/pets/{id}").readOperations().size());
        // Missing is referenced but undefined, so only Pet and Tag are copied.
        assertEquals(Set.of("Pet", "Tag"), snapshot.getComponents().getSchemas().keySet());
        String yaml = OpenApiUtils.toYamlWithResolvedRefs(snapshot);
        assertTrue(yaml.contains("    Pet:\n") && yaml.contains("    Tag:\n"), yaml);
        assertFalse(yaml.contains("Order"), yaml);
        // The snapshot's operation is a copy: changing it leaves the source contract alone.
        snapshot.getPaths().get("/pets/{id}").getGet().setSummary("changed");
        assertNull(api.getPaths().get("/pets/{id}").getGet().getSummary());
    }

    @Test
    void operationsAreLookedUpAndRetainedByKey() {
        OpenAPI api = OpenApiUtils.readFromYamlString(PETS);
        // An unknown method returns null from getApiOperation, but on an existing path
        // buildOperationSnapshot throws; an unknown path yields null instead.
        assertNull(OpenApiUtils.getApiOperation(api, new OperationKey("/pets/{id}", "fetch")));
        assertNull(OpenApiUtils.buildOperationSnapshot(api, new OperationKey("/nowhere", "GET")));
        assertThrows(IllegalArgumentException.class,
                () -> OpenApiUtils.buildOperationSnapshot(api, new OperationKey("/pets/{id}", "fetch")));

        OpenAPI retained = OpenApiUtils.retainOperations(api, Set.of(new OperationKey("/pets/{id}", "DELETE")));
        assertEquals(Set.of("/pets/{id}"), retained.getPaths().keySet());
        assertNull(retained.getPaths().get("/pets/{id}").getGet());
        // The retained delete is a distinct object, and the source still has both paths
        // afterwards.
        assertNotSame(api.getPaths().get("/pets/{id}").getDelete(), OpenApiUtils.getApiOperation(retained, new OperationKey("/pets/{id}", "delete")));
        assertEquals(2, api.getPaths().size());
    }

    @Test
    void memoKeepsMetadataAndContract(@TempDir Path dir) throws IOException {
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("path", "/pets/{id}");
        meta.put("method", "GET");
        // A null-valued entry is left out of the memo, as the metadata check below shows.
        meta.put("skipped", null);
        String memo = OpenApiUtils.toMemoString(meta, PETS);

        assertEquals(Map.of("path", "/pets/{id}", "method", "GET"), OpenApiUtils.getMemoStringMetaData(memo));
        // The YAML part comes back trimmed of surrounding whitespace.
        assertEquals(PETS.trim(), OpenApiUtils.getMemoStringYaml(memo));
        assertEquals("Pets", OpenApiUtils.readFromYamlString(OpenApiUtils.getMemoStringYaml(memo)).getInfo().getTitle());

        Path file = dir.resolve("pets.yaml");
        Files.writeString(file, memo);
        // The file is read back unchanged, and a missing file surfaces as a RuntimeException.
        assertEquals(memo, OpenApiUtils.readContractFileToString(file.toString()));
        assertThrows(RuntimeException.class, () -> OpenApiUtils.readContractFileToString(dir.resolve("none.yaml").toString()));
        // Blank input throws IllegalArgumentException, while YAML whose root is a list rather than
        // a mapping throws IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> OpenApiUtils.readFromYamlString(" "));
        assertThrows(IllegalStateException.class, () -> OpenApiUtils.readFromYamlString("- a\n- list\n"));
    }
}
