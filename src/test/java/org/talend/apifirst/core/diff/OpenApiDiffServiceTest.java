/*
 * Checks OpenApiDiffService, which compares two OpenAPI contracts operation by operation and gives
 * each one a status, an impact and a list of reasons. Contracts are built from YAML snippets for
 * paths and component schemas, indented under a fixed header and loaded through ApiContractLoader.
 * Most schema cases go through one GET operation whose 200 JSON response schema is the only thing
 * that changes.
 */
package org.talend.apifirst.core.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.apifirst.core.contract.ApiContractLoader;

class OpenApiDiffServiceTest {

    private final OpenApiDiffService service = new OpenApiDiffService();

    private static OpenAPI contract(String paths, String schemas) {
        // String.indent moves the snippets under paths and components.schemas and ends each with a
        // newline, so callers pass them unindented.
        return new ApiContractLoader().loadFromString("openapi: 3.0.3\ninfo: {title: T, version: '1'}\npaths:\n"
                + paths.indent(2) + "components:\n  schemas:\n" + schemas.indent(4), null).getOpenApi();
    }

    /** Diffs one GET operation whose 200 response has the given JSON schemas. */
    private ApiDiffEntry responseChange(String oldSchema, String newSchema, String schemas) {
        // The template is filled once with the old schema and once with the new one, using the
        // same component schemas on both sides. Only the first entry is returned, since the
        // contract has a single operation.
        String template = "/r:\n  get:\n    responses:\n      '200':\n        description: ok\n"
                + "        content: {application/json: {schema: %s}}\n";
        return service.diff(contract(template.formatted(oldSchema), schemas),
                contract(template.formatted(newSchema), schemas)).get(0);
    }

    private static void assertChange(ChangeImpact impact, List<String> reasons, ApiDiffEntry entry) {
        assertEquals(impact, entry.getImpact());
        assertEquals(reasons, entry.getReasons());
    }

    @Test
    void diffGivesOneSortedEntryPerOperation() {
        // The newer contract lists paths and methods in another order, yet the entries come out
        // sorted by path, then method. There is one entry for each operation found in either
        // contract.
        OpenAPI older = contract("""
                /a:
                  get: {responses: {'200': {description: ok}}}
                  post: {responses: {'200': {description: ok}}}
                /c:
                  get: {summary: Old, responses: {'200': {description: ok}}}
                  post:
                    requestBody:
                      content: {application/json: {schema: {$ref: '#/components/schemas/Order'}}}
                    responses: {'200': {description: ok}}
                /d:
                  get: {responses: {'200': {description: ok}}}
                /e:
                  get:
                    responses:
                      '200':
                        description: ok
                        content: {application/json: {schema: {oneOf: [{type: string}]}}}
                """, "Order: {type: object, properties: {item: {type: string}}}");
        OpenAPI newer = contract("""
                /e:
                  get:
                    responses:
                      '200':
                        description: ok
                        content: {application/json: {schema: {oneOf: [{type: string}, {type: integer}]}}}
                /d:
                  get:
                    parameters: [{name: limit, in: query, schema: {type: integer}}]
                    responses: {'200': {description: ok}}
                /c:
                  post:
                    requestBody:
                      content: {application/json: {schema: {$ref: '#/components/schemas/Order'}}}
                    responses: {'200': {description: ok}}
                  get: {summary: New, responses: {'200': {description: ok}}}
                /b:
                  get: {responses: {'200': {description: ok}}}
                /a:
                  get: {responses: {'200': {description: ok}}}
                """, "Order: {type: object, required: [item], properties: {item: {type: string}}}");

        List<ApiDiffEntry> entries = service.diff(older, newer);
        // /a POST exists only in the older contract, so it is removed and breaking, and /b GET is
        // new. A changed summary is documentation only. Order making item required breaks the
        // request, and a new optional parameter does not. An added oneOf branch is rated unknown.
        assertEquals(List.of("/a GET SAME NONE", "/a POST REMOVED BREAKING", "/b GET NEW NON_BREAKING",
                "/c GET UPDATED DOC_ONLY", "/c POST UPDATED BREAKING", "/d GET UPDATED NON_BREAKING",
                "/e GET UPDATED UNKNOWN"),
                entries.stream().map(e -> e.getOperationKey().getPath() + " " + e.getOperationKey().getMethod()
                        + " " + e.getStatus() + " " + e.getImpact()).toList());
        assertEquals(List.of("request property became required: application/json $.item"), entries.get(4).getReasons());
        assertEquals(List.of("new optional parameter: query:limit"), entries.get(5).getReasons());
        assertEquals(List.of("response 200 schema compatibility unknown: application/json $"), entries.get(6).getReasons());
    }

    @Test
    void operationPartsAddedOrRemovedAreRatedAndBreakingReasonsComeFirst() {
        OpenAPI older = contract("""
                /o:
                  post:
                    parameters: [{name: id, in: path, required: true, schema: {type: string}}, {name: q, in: query, schema: {type: string}}]
                    requestBody: {content: {application/json: {schema: {type: string}}}}
                    responses: {'200': {description: ok}, '404': {description: missing}}
                """, "{}");
        // Compared with the older contract: path id is gone, q became required, header h is new
        // and required, the request body and 404 are gone, and 201 and a description are added.
        OpenAPI newer = contract("""
                /o:
                  post:
                    description: Changed.
                    parameters: [{name: q, in: query, required: true, schema: {type: string}}, {name: h, in: header, required: true, schema: {type: string}}]
                    responses: {'200': {description: ok}, '201': {description: created}}
                """, "{}");
        // The breaking reasons come before the non-breaking and documentation ones, and the entry
        // as a whole is rated breaking.
        assertChange(ChangeImpact.BREAKING, List.of("parameter removed: path:id", "parameter became required: query:q",
                "new required parameter: header:h", "request body removed", "response removed: 404",
                "new response added: 201", "description changed"), service.diff(older, newer).get(0));
        // With no older contract, every operation is new. With no newer contract, the diff is
        // empty rather than a list of removals.
        assertEquals(DiffStatus.NEW, service.diff(null, newer).get(0).getStatus());
        assertEquals(List.of(), service.diff(older, null));
    }

    @Test
    void schemaRulesRateNarrowingWideningAndIncompatibleChanges() {
        // A changed type is incompatible. A larger enum and a higher maxLength each widen a
        // response and are non-breaking, with one reason per change.
        assertChange(ChangeImpact.BREAKING, List.of("response 200 schema changed incompatibly: application/json $ (type changed)"),
                responseChange("{type: string}", "{type: integer}", "{}"));
        assertChange(ChangeImpact.NON_BREAKING, List.of("response 200 schema widened: application/json $ (enum expanded)",
                "response 200 schema widened: application/json $ (maxLength)"),
                responseChange("{type: string, enum: [a], maxLength: 5}", "{type: string, enum: [b, a], maxLength: 9}", "{}"));
        // Paths use $.name for plain names, bracket quoting for a name such as first-name, and []
        // for array items. The old schema has no type keys, yet only the nullable removal and the
        // new minLength are reported.
        assertChange(ChangeImpact.BREAKING, List.of("response 200 schema narrowed: application/json $['first-name'] (nullable removed)",
                "response 200 schema narrowed: application/json $.tags[] (minLength)"),
                responseChange("{properties: {tags: {items: {type: string}}, first-name: {type: string, nullable: true}}}",
                        "{type: object, properties: {tags: {type: array, items: {type: string, minLength: 1}}, first-name: {type: string}}}", "{}"));
        // In a response, a new optional property is non-breaking, while a property that stops
        // being required is breaking.
        assertChange(ChangeImpact.NON_BREAKING, List.of("new optional response property: 200 application/json $.description"),
                responseChange("{type: object, properties: {id: {type: string}}}",
                        "{type: object, properties: {id: {type: string}, description: {type: string}}}", "{}"));
        assertChange(ChangeImpact.BREAKING, List.of("response property became optional: 200 application/json $.id"),
                responseChange("{type: object, required: [id], properties: {id: {type: string}}}",
                        "{type: object, properties: {id: {type: string}}}", "{}"));
    }

    @Test
    void documentationAndOrderingAloneLeaveAnOperationTheSame() {
        // Descriptions, examples, x- extensions and the order of required names and properties are
        // ignored, so the entry stays SAME with NONE impact.
        ApiDiffEntry entry = responseChange("{type: object, required: [a, b], description: Old, properties: {a: {type: string}, b: {type: string}}}",
                "{type: object, required: [b, a], description: New, x-note: n, properties: {b: {type: string}, a: {type: string, example: x}}}", "{}");
        assertEquals(DiffStatus.SAME, entry.getStatus());
        assertEquals(ChangeImpact.NONE, entry.getImpact());
    }

    @Test
    void referencedComponentsAreComparedAndUnresolvableOnesAreUnknown() {
        // Both sides point at Pet by $ref. The diff follows the reference into the components and
        // reports the change at $.name.
        OpenAPI older = contract("/r: {get: {responses: {'200': {description: ok, content: {application/json: {schema: {$ref: '#/components/schemas/Pet'}}}}}}}",
                "Pet: {type: object, properties: {name: {type: string}}}");
        OpenAPI newer = contract("/r: {get: {responses: {'200': {description: ok, content: {application/json: {schema: {$ref: '#/components/schemas/Pet'}}}}}}}",
                "Pet: {type: object, properties: {name: {type: integer}}}");
        assertChange(ChangeImpact.BREAKING, List.of("response 200 schema changed incompatibly: application/json $.name (type changed)"),
                service.diff(older, newer).get(0));

        // Here the old side's Node refers to itself and the new side points at a schema that is
        // not defined. The result is an unknown rating at the root rather than a failure.
        assertChange(ChangeImpact.UNKNOWN, List.of("response 200 schema compatibility unknown: application/json $"),
                responseChange("{$ref: '#/components/schemas/Node'}", "{$ref: '#/components/schemas/Missing'}",
                        "Node: {type: object, properties: {next: {$ref: '#/components/schemas/Node'}}}"));
    }
}
