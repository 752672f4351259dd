/*
 * Compares two parsed OpenAPI models operation by operation and grades the differences as
 * breaking, non-breaking, documentation-only or of unknown compatibility. diff indexes operations
 * by path and HTTP method. For each operation present in both specs it runs parameter,
 * request-body and response comparisons, which record reason strings into one shared
 * ChangeAnalysis whose buckets decide the entry's impact. Schema comparisons first compare
 * canonical signatures: JSON serializations with sorted keys, non-structural fields dropped and
 * local component references expanded inline. Only when those signatures differ do they walk the
 * schemas structurally, through object properties, array items and additionalProperties. The walk
 * falls back to an unknown verdict for unresolvable references, composition keywords, or
 * differences that no rule explains.
 */
package org.talend.apifirst.core.diff;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.talend.apifirst.core.model.OperationKey;

/** Computes operation-level diffs between two OpenAPI snapshots. */
public final class OpenApiDiffService {

    /**
     * Only references starting with this prefix are followed. Any other $ref makes
     * resolveForCompatibility report the schema as unresolved, and collectLocalSchemaRefs leaves
     * it out of signature expansion.
     */
    private static final String LOCAL_SCHEMA_REF_PREFIX = "#/components/schemas/";
    /**
     * Keys in this set, plus any key starting with "x-", are left out of canonical signatures.
     * Editing a schema's description or example therefore leaves its signature unchanged, and no
     * schema reason is recorded.
     */
    private static final Set<String> NON_STRUCTURAL_SCHEMA_FIELDS = Set.of(
            "title", "description", "example", "examples", "default", "deprecated", "externalDocs", "xml");
    /**
     * Arrays under these keys are sorted in the canonical signature, so reordering a required
     * list, enum values or a type list does not count as a change.
     */
    private static final Set<String> UNORDERED_SCHEMA_ARRAY_FIELDS = Set.of("required", "enum", "allOf", "anyOf", "oneOf", "type");

    /**
     * Compare two specs and describe the delta per operation.
     */
    public List<ApiDiffEntry> diff(OpenAPI oldApi, OpenAPI newApi) {
        // Without a new spec or new paths the result is an empty list, even when the old spec had
        // operations, so nothing is reported as removed in that case.
        if (newApi == null || newApi.getPaths() == null) {
            return List.of();
        }
        Map<OperationKey, Operation> newOps = indexOperations(newApi);
        // A null old spec yields an empty index, so every new operation below is reported as NEW.
        Map<OperationKey, Operation> oldOps = oldApi != null ? indexOperations(oldApi) : Map.of();

        List<ApiDiffEntry> out = new ArrayList<>();
        for (Map.Entry<OperationKey, Operation> entry : newOps.entrySet()) {
            OperationKey key = entry.getKey();
            Operation newOp = entry.getValue();
            Operation oldOp = oldOps.get(key);
            // An operation only in the new spec is classified NEW and graded non-breaking.
            if (oldOp == null) {
                out.add(new ApiDiffEntry(key, DiffStatus.NEW, ChangeImpact.NON_BREAKING, List.of("New operation")));
                continue;
            }
            // Operations present in both specs are graded by the collected reasons; an operation
            // with no reasons is SAME with impact NONE.
            ChangeAnalysis analysis = analyzeOperationChange(oldOp, newOp, oldApi, newApi);
            if (analysis.isChanged()) {
                out.add(new ApiDiffEntry(key, DiffStatus.UPDATED, analysis.impact(), analysis.reasons()));
            } else {
                out.add(new ApiDiffEntry(key, DiffStatus.SAME, ChangeImpact.NONE, List.of()));
            }
        }
        // Keys only in the old index are removals and are always graded breaking.
        for (OperationKey key : oldOps.keySet()) {
            if (!newOps.containsKey(key)) {
                out.add(new ApiDiffEntry(key, DiffStatus.REMOVED, ChangeImpact.BREAKING, List.of("Operation removed")));
            }
        }
        // The indexes are HashMaps with no stable order, so the result is sorted by path, then by
        // method name as a string. For example, DELETE sorts before GET on the same path.
        out.sort(Comparator.comparing((ApiDiffEntry e) -> e.getOperationKey().getPath())
                .thenComparing(e -> e.getOperationKey().getMethod()));
        return out;
    }

    /**
     * Builds the path-plus-method index used by diff. The method part is the PathItem.HttpMethod
     * enum name, such as "GET". Null path items and null operations are skipped, so they behave as
     * if absent.
     */
    private Map<OperationKey, Operation> indexOperations(OpenAPI api) {
        Map<OperationKey, Operation> map = new HashMap<>();
        if (api == null || api.getPaths() == null) {
            return map;
        }
        for (Map.Entry<String, PathItem> pathEntry : api.getPaths().entrySet()) {
            String path = pathEntry.getKey();
            PathItem item = pathEntry.getValue();
            if (item == null) {
                continue;
            }
            item.readOperationsMap().forEach((method, op) -> {
                if (op == null) {
                    return;
                }
                OperationKey key = new OperationKey(path, method.name());
                map.put(key, op);
            });
        }
        return map;
    }

    /**
     * Summary, description and tags only add documentation reasons, which lead to DOC_ONLY when
     * nothing else changed. Tags are compared as lists, so reordering them counts as a change.
     */
    private ChangeAnalysis analyzeOperationChange(Operation oldOp, Operation newOp, OpenAPI oldApi, OpenAPI newApi) {
        ChangeAnalysis analysis = new ChangeAnalysis();

        if (!Objects.equals(oldOp.getSummary(), newOp.getSummary())) {
            analysis.doc("summary changed");
        }
        if (!Objects.equals(oldOp.getDescription(), newOp.getDescription())) {
            analysis.doc("description changed");
        }
        if (!Objects.equals(oldOp.getTags(), newOp.getTags())) {
            analysis.doc("tags changed");
        }

        // The three analyses all write into the same ChangeAnalysis, so one operation's reasons
        // and impact combine parameter, body and response findings.
        analyzeParameters(oldOp.getParameters(), newOp.getParameters(), oldApi, newApi, analysis);
        analyzeRequestBody(oldOp.getRequestBody(), newOp.getRequestBody(), oldApi, newApi, analysis);
        analyzeResponses(oldOp.getResponses(), newOp.getResponses(), oldApi, newApi, analysis);
        return analysis;
    }

    /**
     * Parameters are matched on their "in:name" key. Moving a parameter from query to header is
     * therefore reported as one removal plus one addition, not as a change. A null required flag
     * counts as false throughout.
     */
    private void analyzeParameters(List<Parameter> oldParams, List<Parameter> newParams, OpenAPI oldApi, OpenAPI newApi, ChangeAnalysis analysis) {
        Map<String, Parameter> oldIndex = indexParameters(oldParams);
        Map<String, Parameter> newIndex = indexParameters(newParams);

        // Keys come from a HashMap, so the order of parameter reasons within each bucket follows
        // hash order, not declaration order.
        for (String key : oldIndex.keySet()) {
            if (!newIndex.containsKey(key)) {
                analysis.breaking("parameter removed: " + key);
                continue;
            }
            Parameter oldParam = oldIndex.get(key);
            Parameter newParam = newIndex.get(key);

            boolean oldRequired = Boolean.TRUE.equals(oldParam.getRequired());
            boolean newRequired = Boolean.TRUE.equals(newParam.getRequired());
            if (oldRequired != newRequired) {
                if (newRequired) {
                    analysis.breaking("parameter became required: " + key);
                } else {
                    analysis.nonBreaking("parameter became optional: " + key);
                }
            }

            // The schema is compared even after a required-flag change, so both kinds of reason
            // can be recorded for one parameter.
            analyzeParameterSchema(key, oldParam, newParam, oldApi, newApi, analysis);
        }

        // Added parameters are breaking only when marked required; otherwise clients can keep
        // omitting them.
        for (String key : newIndex.keySet()) {
            if (!oldIndex.containsKey(key)) {
                Parameter param = newIndex.get(key);
                if (Boolean.TRUE.equals(param.getRequired())) {
                    analysis.breaking("new required parameter: " + key);
                } else {
                    analysis.nonBreaking("new optional parameter: " + key);
                }
            }
        }
    }

    /**
     * Keys have the form "in:name", for example "query:limit". A missing location or name becomes
     * "?". If two parameters share a key, the later one in the list replaces the earlier one.
     */
    private Map<String, Parameter> indexParameters(List<Parameter> params) {
        Map<String, Parameter> map = new HashMap<>();
        if (params == null) {
            return map;
        }
        for (Parameter p : params) {
            if (p == null) {
                continue;
            }
            String in = p.getIn() != null ? p.getIn() : "?";
            String name = p.getName() != null ? p.getName() : "?";
            map.put(in + ":" + name, p);
        }
        return map;
    }

    /**
     * A direct schema takes precedence over content. A parameter with neither yields the content
     * signature "none".
     */
    private String paramSchemaSignature(Parameter param, OpenAPI api) {
        if (param == null) {
            return "null";
        }
        if (param.getSchema() != null) {
            return schemaSignature(param.getSchema(), api);
        }
        return contentSchemaSignature(param.getContent(), api);
    }

    /**
     * The cheap signature check returns early when nothing structural differs. If both parameters
     * describe their type through content, their media-type maps are compared. If one uses a
     * schema and the other uses content, the shapes cannot be lined up, so the result is unknown.
     */
    private void analyzeParameterSchema(String key, Parameter oldParam, Parameter newParam, OpenAPI oldApi, OpenAPI newApi, ChangeAnalysis analysis) {
        if (Objects.equals(paramSchemaSignature(oldParam, oldApi), paramSchemaSignature(newParam, newApi))) {
            return;
        }
        SchemaScope scope = SchemaScope.parameter(key);
        if (oldParam.getSchema() == null && newParam.getSchema() == null) {
            analyzeContentCompatibility(oldParam.getContent(), newParam.getContent(), oldApi, newApi, scope, analysis);
            return;
        }
        if (oldParam.getSchema() == null || newParam.getSchema() == null) {
            analysis.unknown(schemaUnknownMessage(scope, key));
            return;
        }
        analyzeSchemaCompatibility(oldParam.getSchema(), newParam.getSchema(), oldApi, newApi, key, scope, analysis);
    }

    /**
     * Adding a body is breaking only if it is required. Removing a body is breaking whether it was
     * required or not. When both bodies exist, the required flag is compared first and then their
     * content maps.
     */
    private void analyzeRequestBody(RequestBody oldBody, RequestBody newBody, OpenAPI oldApi, OpenAPI newApi, ChangeAnalysis analysis) {
        if (oldBody == null && newBody == null) {
            return;
        }
        if (oldBody == null) {
            if (newBody != null && Boolean.TRUE.equals(newBody.getRequired())) {
                analysis.breaking("request body added as required");
            } else {
                analysis.nonBreaking("request body added as optional");
            }
            return;
        }
        if (newBody == null) {
            analysis.breaking("request body removed");
            return;
        }
        boolean oldReq = Boolean.TRUE.equals(oldBody.getRequired());
        boolean newReq = Boolean.TRUE.equals(newBody.getRequired());
        if (oldReq != newReq) {
            if (newReq) {
                analysis.breaking("request body became required");
            } else {
                analysis.nonBreaking("request body became optional");
            }
        }

        analyzeContentCompatibility(oldBody.getContent(), newBody.getContent(), oldApi, newApi, SchemaScope.request(), analysis);
    }

    /**
     * Responses are matched by their code string, including "default". A removed code is breaking
     * and an added code is non-breaking. A null response object contributes null content, which
     * compares as having no media types.
     */
    private void analyzeResponses(ApiResponses oldResp, ApiResponses newResp, OpenAPI oldApi, OpenAPI newApi, ChangeAnalysis analysis) {
        Map<String, ApiResponse> oldMap = responsesByCode(oldResp);
        Map<String, ApiResponse> newMap = responsesByCode(newResp);

        for (String code : oldMap.keySet()) {
            if (!newMap.containsKey(code)) {
                analysis.breaking("response removed: " + code);
                continue;
            }
            ApiResponse oldResponse = oldMap.get(code);
            ApiResponse newResponse = newMap.get(code);
            analyzeContentCompatibility(
                    oldResponse != null ? oldResponse.getContent() : null,
                    newResponse != null ? newResponse.getContent() : null,
                    oldApi,
                    newApi,
                    SchemaScope.response(code),
                    analysis);
        }
        for (String code : newMap.keySet()) {
            if (!oldMap.containsKey(code)) {
                analysis.nonBreaking("new response added: " + code);
            }
        }
    }

    /**
     * Media types are matched by exact key. A removed media type is breaking and an added one is
     * non-breaking. Matched ones have their schemas compared starting at path "$", with the media
     * type carried in the scope so messages name it.
     */
    private void analyzeContentCompatibility(Content oldContent, Content newContent, OpenAPI oldApi, OpenAPI newApi, SchemaScope scope, ChangeAnalysis analysis) {
        Map<String, Schema<?>> oldSchemas = contentSchemas(oldContent);
        Map<String, Schema<?>> newSchemas = contentSchemas(newContent);

        for (String mediaType : oldSchemas.keySet()) {
            Schema<?> oldSchema = oldSchemas.get(mediaType);
            if (!newSchemas.containsKey(mediaType)) {
                analysis.breaking(mediaTypeRemovedMessage(scope, mediaType));
                continue;
            }
            analyzeSchemaCompatibility(oldSchema, newSchemas.get(mediaType), oldApi, newApi, "$", scope.withMediaType(mediaType), analysis);
        }

        for (String mediaType : newSchemas.keySet()) {
            if (!oldSchemas.containsKey(mediaType)) {
                analysis.nonBreaking(mediaTypeAddedMessage(scope, mediaType));
            }
        }
    }

    /**
     * A TreeMap keeps media types in sorted order, which makes the order of reasons repeatable. A
     * media type without a schema maps to null, but its key is still present, so it counts for
     * added/removed checks.
     */
    private Map<String, Schema<?>> contentSchemas(Content content) {
        Map<String, Schema<?>> result = new TreeMap<>();
        if (content == null || content.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, MediaType> entry : content.entrySet()) {
            MediaType mediaType = entry.getValue();
            result.put(entry.getKey(), mediaType != null ? mediaType.getSchema() : null);
        }
        return result;
    }

    /**
     * Core recursive check used for parameters, bodies, properties, items and
     * additionalProperties. Equal signatures end it immediately. Otherwise references are
     * resolved, with fresh visited sets for each side. A missing schema on the old side counts as
     * narrowing (the new spec adds constraints) and on the new side as widening. The field
     * comparisons then record specific reasons.
     */
    private void analyzeSchemaCompatibility(Schema<?> oldSchema, Schema<?> newSchema, OpenAPI oldApi, OpenAPI newApi, String path, SchemaScope scope, ChangeAnalysis analysis) {
        if (Objects.equals(schemaSignature(oldSchema, oldApi), schemaSignature(newSchema, newApi))) {
            return;
        }

        // Snapshot of the reason total, used at the end to tell whether any rule explained the
        // signature difference.
        int reasonCount = analysis.reasonCount();
        SchemaResolveResult oldResolved = resolveForCompatibility(oldSchema, oldApi, new HashSet<>());
        SchemaResolveResult newResolved = resolveForCompatibility(newSchema, newApi, new HashSet<>());
        if (oldResolved.unresolved || newResolved.unresolved) {
            analysis.unknown(schemaUnknownMessage(scope, path));
            return;
        }

        Schema<?> oldSafeSchema = oldResolved.schema;
        Schema<?> newSafeSchema = newResolved.schema;

        if (oldSafeSchema == null && newSafeSchema == null) {
            return;
        }
        if (oldSafeSchema == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, "schema added"));
            return;
        }
        if (newSafeSchema == null) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "schema removed"));
            return;
        }

        // allOf, anyOf, oneOf, not and discriminator have no rules here, so any schema using them
        // is graded unknown as a whole.
        if (hasComplexSchema(oldSafeSchema) || hasComplexSchema(newSafeSchema)) {
            analysis.unknown(schemaUnknownMessage(scope, path));
            return;
        }

        compareTypeAndFormat(oldSafeSchema, newSafeSchema, scope, path, analysis);
        compareNullable(oldSafeSchema, newSafeSchema, scope, path, analysis);
        compareEnum(oldSafeSchema, newSafeSchema, scope, path, analysis);
        compareScalarConstraints(oldSafeSchema, newSafeSchema, scope, path, analysis);

        // Property and additionalProperties checks run only when both sides look like objects, and
        // item checks only when both look like arrays. A type change between them is left to
        // compareTypeAndFormat.
        if (isObjectLike(oldSafeSchema) && isObjectLike(newSafeSchema)) {
            compareObjectCompatibility(oldSafeSchema, newSafeSchema, oldApi, newApi, scope, path, analysis);
            compareAdditionalProperties(oldSafeSchema, newSafeSchema, oldApi, newApi, scope, path, analysis);
        }

        if (isArrayLike(oldSafeSchema) && isArrayLike(newSafeSchema)) {
            compareArrayCompatibility(oldSafeSchema, newSafeSchema, oldApi, newApi, scope, path, analysis);
        }

        // The signatures differed but no rule added a reason, for example when readOnly flips, so
        // the change is recorded as unknown rather than dropped. Reasons added by nested recursive
        // calls also raise the count.
        if (analysis.reasonCount() == reasonCount) {
            analysis.unknown(schemaUnknownMessage(scope, path));
        }
    }

    /**
     * Types come from schemaType, so an inferred "object" and an explicit "object" match. Adding a
     * type or format narrows what is accepted, and removing one widens it. Any two different
     * non-blank values, such as string to integer, are graded breaking. Blank formats count as
     * absent.
     */
    private void compareTypeAndFormat(Schema<?> oldSchema, Schema<?> newSchema, SchemaScope scope, String path, ChangeAnalysis analysis) {
        String oldType = schemaType(oldSchema);
        String newType = schemaType(newSchema);
        if (!Objects.equals(oldType, newType)) {
            if (isBlank(oldType) && !isBlank(newType)) {
                analysis.breaking(schemaNarrowedMessage(scope, path, "type added"));
            } else if (!isBlank(oldType) && isBlank(newType)) {
                analysis.nonBreaking(schemaWidenedMessage(scope, path, "type removed"));
            } else {
                analysis.breaking(schemaIncompatibleMessage(scope, path, "type changed"));
            }
        }

        String oldFormat = blankToNull(oldSchema.getFormat());
        String newFormat = blankToNull(newSchema.getFormat());
        if (!Objects.equals(oldFormat, newFormat)) {
            if (oldFormat == null && newFormat != null) {
                analysis.breaking(schemaNarrowedMessage(scope, path, "format added"));
            } else if (oldFormat != null && newFormat == null) {
                analysis.nonBreaking(schemaWidenedMessage(scope, path, "format removed"));
            } else {
                analysis.breaking(schemaIncompatibleMessage(scope, path, "format changed"));
            }
        }
    }

    /**
     * A null nullable flag counts as false. Allowing null widens the schema and disallowing it
     * narrows it.
     */
    private void compareNullable(Schema<?> oldSchema, Schema<?> newSchema, SchemaScope scope, String path, ChangeAnalysis analysis) {
        boolean oldNullable = Boolean.TRUE.equals(oldSchema.getNullable());
        boolean newNullable = Boolean.TRUE.equals(newSchema.getNullable());
        if (oldNullable == newNullable) {
            return;
        }
        if (newNullable) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "nullable added"));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, "nullable removed"));
        }
    }

    /**
     * Values compare by their String.valueOf form. For example, old {A,B} and new {A,B,C} is
     * expanded (non-breaking). New {A} or {A,C} is not a superset of the old set, so it is
     * narrowed (breaking). Adding an enum where none existed narrows, and dropping it widens.
     * These grades do not depend on request or response scope.
     */
    private void compareEnum(Schema<?> oldSchema, Schema<?> newSchema, SchemaScope scope, String path, ChangeAnalysis analysis) {
        Set<String> oldValues = enumValues(oldSchema.getEnum());
        Set<String> newValues = enumValues(newSchema.getEnum());
        if (oldValues.equals(newValues)) {
            return;
        }
        if (oldValues.isEmpty() && !newValues.isEmpty()) {
            analysis.breaking(schemaNarrowedMessage(scope, path, "enum added"));
            return;
        }
        if (!oldValues.isEmpty() && newValues.isEmpty()) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "enum removed"));
            return;
        }
        if (newValues.containsAll(oldValues)) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "enum expanded"));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, "enum narrowed"));
        }
    }

    /**
     * Each keyword is checked independently, so one schema change can produce several reasons.
     * exclusiveMinimum and exclusiveMaximum are read as boolean flags.
     */
    private void compareScalarConstraints(Schema<?> oldSchema, Schema<?> newSchema, SchemaScope scope, String path, ChangeAnalysis analysis) {
        compareIntegerLowerBound(oldSchema.getMinLength(), newSchema.getMinLength(), scope, path, "minLength", analysis);
        compareIntegerUpperBound(oldSchema.getMaxLength(), newSchema.getMaxLength(), scope, path, "maxLength", analysis);
        compareIntegerLowerBound(oldSchema.getMinItems(), newSchema.getMinItems(), scope, path, "minItems", analysis);
        compareIntegerUpperBound(oldSchema.getMaxItems(), newSchema.getMaxItems(), scope, path, "maxItems", analysis);
        compareIntegerLowerBound(oldSchema.getMinProperties(), newSchema.getMinProperties(), scope, path, "minProperties", analysis);
        compareIntegerUpperBound(oldSchema.getMaxProperties(), newSchema.getMaxProperties(), scope, path, "maxProperties", analysis);
        compareDecimalLowerBound(oldSchema.getMinimum(), newSchema.getMinimum(), scope, path, "minimum", analysis);
        compareDecimalUpperBound(oldSchema.getMaximum(), newSchema.getMaximum(), scope, path, "maximum", analysis);
        compareMultipleOf(oldSchema.getMultipleOf(), newSchema.getMultipleOf(), scope, path, analysis);
        comparePattern(oldSchema.getPattern(), newSchema.getPattern(), scope, path, analysis);
        compareBooleanNarrowing(Boolean.TRUE.equals(oldSchema.getUniqueItems()), Boolean.TRUE.equals(newSchema.getUniqueItems()), scope, path, "uniqueItems", analysis);
        compareBooleanNarrowing(Boolean.TRUE.equals(oldSchema.getExclusiveMinimum()), Boolean.TRUE.equals(newSchema.getExclusiveMinimum()), scope, path, "exclusiveMinimum", analysis);
        compareBooleanNarrowing(Boolean.TRUE.equals(oldSchema.getExclusiveMaximum()), Boolean.TRUE.equals(newSchema.getExclusiveMaximum()), scope, path, "exclusiveMaximum", analysis);
    }

    /**
     * Raising or adding a lower bound narrows, lowering or removing it widens. For example,
     * minLength 2→1 or 2→absent is widened, while 2→3 or absent→1 is narrowed.
     */
    private void compareIntegerLowerBound(Integer oldValue, Integer newValue, SchemaScope scope, String path, String field, ChangeAnalysis analysis) {
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (oldValue == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        } else if (newValue == null || newValue < oldValue) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, field));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        }
    }

    /**
     * Mirror of the lower-bound rule. For example, maxLength 10→20 or 10→absent is widened, while
     * 10→5 or absent→10 is narrowed.
     */
    private void compareIntegerUpperBound(Integer oldValue, Integer newValue, SchemaScope scope, String path, String field, ChangeAnalysis analysis) {
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        if (oldValue == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        } else if (newValue == null || newValue > oldValue) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, field));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        }
    }

    /** compareTo ignores scale, so 1 and 1.0 count as the same value. */
    private boolean sameDecimal(BigDecimal oldValue, BigDecimal newValue) {
        return oldValue == null ? newValue == null : newValue != null && oldValue.compareTo(newValue) == 0;
    }

    /**
     * Same rule as the integer lower bound but using compareTo. For example, minimum 0→-1 is
     * widened and 0→0.5 is narrowed, while 1 and 1.00 are treated as unchanged.
     */
    private void compareDecimalLowerBound(BigDecimal oldValue, BigDecimal newValue, SchemaScope scope, String path, String field, ChangeAnalysis analysis) {
        if (sameDecimal(oldValue, newValue)) {
            return;
        }
        if (oldValue == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        } else if (newValue == null || newValue.compareTo(oldValue) < 0) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, field));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        }
    }

    private void compareDecimalUpperBound(BigDecimal oldValue, BigDecimal newValue, SchemaScope scope, String path, String field, ChangeAnalysis analysis) {
        if (sameDecimal(oldValue, newValue)) {
            return;
        }
        if (oldValue == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        } else if (newValue == null || newValue.compareTo(oldValue) > 0) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, field));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        }
    }

    /**
     * Divisibility between the two values is not tested. Any change between two present values,
     * such as 2→4 or 4→2, is graded narrowed. Only removal counts as widening.
     */
    private void compareMultipleOf(BigDecimal oldValue, BigDecimal newValue, SchemaScope scope, String path, ChangeAnalysis analysis) {
        if (sameDecimal(oldValue, newValue)) {
            return;
        }
        if (oldValue == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, "multipleOf"));
        } else if (newValue == null) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "multipleOf"));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, "multipleOf"));
        }
    }

    /**
     * Patterns compare as raw text after treating blank as absent. Any edit between two present
     * patterns is graded narrowed, since the regexes themselves are not analysed.
     */
    private void comparePattern(String oldPattern, String newPattern, SchemaScope scope, String path, ChangeAnalysis analysis) {
        oldPattern = blankToNull(oldPattern);
        newPattern = blankToNull(newPattern);
        if (Objects.equals(oldPattern, newPattern)) {
            return;
        }
        if (oldPattern == null) {
            analysis.breaking(schemaNarrowedMessage(scope, path, "pattern"));
        } else if (newPattern == null) {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, "pattern"));
        } else {
            analysis.breaking(schemaNarrowedMessage(scope, path, "pattern"));
        }
    }

    /**
     * Used for flags where true is the stricter setting: turning one on narrows the schema and
     * turning it off widens it.
     */
    private void compareBooleanNarrowing(boolean oldValue, boolean newValue, SchemaScope scope, String path, String field, ChangeAnalysis analysis) {
        if (oldValue == newValue) {
            return;
        }
        if (newValue) {
            analysis.breaking(schemaNarrowedMessage(scope, path, field));
        } else {
            analysis.nonBreaking(schemaWidenedMessage(scope, path, field));
        }
    }

    /**
     * Properties are visited in sorted order via schemaProperties. A removed property is breaking
     * in every scope. Becoming required is breaking everywhere. Becoming optional is breaking only
     * in a response scope. Added properties are breaking only when listed as required. Required
     * entries are consulted only for property names that appear in the properties maps.
     */
    private void compareObjectCompatibility(Schema<?> oldSchema, Schema<?> newSchema, OpenAPI oldApi, OpenAPI newApi, SchemaScope scope, String path, ChangeAnalysis analysis) {
        Map<String, Schema<?>> oldProperties = schemaProperties(oldSchema);
        Map<String, Schema<?>> newProperties = schemaProperties(newSchema);
        Set<String> oldRequired = requiredProperties(oldSchema);
        Set<String> newRequired = requiredProperties(newSchema);

        for (String property : oldProperties.keySet()) {
            String childPath = childPath(path, property);
            if (!newProperties.containsKey(property)) {
                analysis.breaking(propertyRemovedMessage(scope, childPath));
                continue;
            }
            boolean wasRequired = oldRequired.contains(property);
            boolean isRequired = newRequired.contains(property);
            if (wasRequired != isRequired) {
                if (isRequired) {
                    analysis.breaking(propertyBecameRequiredMessage(scope, childPath));
                } else if (scope.kind == SchemaScopeKind.RESPONSE) {
                    // Clients lose a field the response used to guarantee.
                    analysis.breaking(propertyBecameOptionalMessage(scope, childPath));
                } else {
                    analysis.nonBreaking(propertyBecameOptionalMessage(scope, childPath));
                }
            }
            // Each shared property is recursed into even after a required-flag change, with its
            // child path such as "$.address.city".
            analyzeSchemaCompatibility(oldProperties.get(property), newProperties.get(property), oldApi, newApi, childPath, scope, analysis);
        }

        for (String property : newProperties.keySet()) {
            if (!oldProperties.containsKey(property)) {
                String childPath = childPath(path, property);
                if (newRequired.contains(property)) {
                    analysis.breaking(newRequiredPropertyMessage(scope, childPath));
                } else {
                    analysis.nonBreaking(newOptionalPropertyMessage(scope, childPath));
                }
            }
        }
    }

    /**
     * Item schemas are compared recursively with "[]" appended to the path, for example
     * "$.tags[]".
     */
    private void compareArrayCompatibility(Schema<?> oldSchema, Schema<?> newSchema, OpenAPI oldApi, OpenAPI newApi, SchemaScope scope, String path, ChangeAnalysis analysis) {
        analyzeSchemaCompatibility(oldSchema.getItems(), newSchema.getItems(), oldApi, newApi, path + "[]", scope, analysis);
    }

    /**
     * An absent value or a schema counts as allowing extra properties; only false disallows them.
     * For example, absent→false is narrowed and false→true is widened. When both sides allow them,
     * any schema difference is recursed under ".*". true→schema therefore reaches the "schema
     * added" rule and is graded narrowed.
     */
    private void compareAdditionalProperties(Schema<?> oldSchema, Schema<?> newSchema, OpenAPI oldApi, OpenAPI newApi, SchemaScope scope, String path, ChangeAnalysis analysis) {
        Object oldAdditional = oldSchema.getAdditionalProperties();
        Object newAdditional = newSchema.getAdditionalProperties();
        if (Objects.equals(oldAdditional, newAdditional)) {
            return;
        }
        boolean oldAllowsAdditional = additionalPropertiesAllowed(oldAdditional);
        boolean newAllowsAdditional = additionalPropertiesAllowed(newAdditional);
        if (oldAllowsAdditional != newAllowsAdditional) {
            if (newAllowsAdditional) {
                analysis.nonBreaking(schemaWidenedMessage(scope, path, "additionalProperties"));
            } else {
                analysis.breaking(schemaNarrowedMessage(scope, path, "additionalProperties"));
            }
            return;
        }

        Schema<?> oldAdditionalSchema = additionalPropertiesSchema(oldAdditional);
        Schema<?> newAdditionalSchema = additionalPropertiesSchema(newAdditional);
        if (oldAdditionalSchema != null || newAdditionalSchema != null) {
            analyzeSchemaCompatibility(oldAdditionalSchema, newAdditionalSchema, oldApi, newApi, path + ".*", scope, analysis);
        }
    }

    /**
     * Follows a chain of local references until it reaches a schema without $ref. A null schema
     * resolves to null without being marked unresolved. A non-local reference, a reference seen
     * earlier in the same chain (such as A→B→A), or a missing component marks the result
     * unresolved. Keywords placed beside a followed $ref are not kept.
     */
    private SchemaResolveResult resolveForCompatibility(Schema<?> schema, OpenAPI api, Set<String> resolvingRefs) {
        if (schema == null) {
            return new SchemaResolveResult(null, false);
        }
        String ref = schema.get$ref();
        if (ref == null) {
            return new SchemaResolveResult(schema, false);
        }
        if (!ref.startsWith(LOCAL_SCHEMA_REF_PREFIX) || !resolvingRefs.add(ref)) {
            return new SchemaResolveResult(null, true);
        }
        Schema<?> resolved = resolveLocalSchema(api, ref);
        if (resolved == null) {
            return new SchemaResolveResult(null, true);
        }
        return resolveForCompatibility(resolved, api, resolvingRefs);
    }

    private boolean hasComplexSchema(Schema<?> schema) {
        return !isEmpty(schema.getAllOf())
                || !isEmpty(schema.getAnyOf())
                || !isEmpty(schema.getOneOf())
                || schema.getNot() != null
                || schema.getDiscriminator() != null;
    }

    /**
     * An explicit non-blank type wins. Otherwise a schema with properties is treated as "object"
     * and one with items as "array". The result is null when neither applies, which
     * compareTypeAndFormat treats as no type.
     */
    private String schemaType(Schema<?> schema) {
        if (!isBlank(schema.getType())) {
            return schema.getType();
        }
        if (schema.getProperties() != null && !schema.getProperties().isEmpty()) {
            return "object";
        }
        if (schema.getItems() != null) {
            return "array";
        }
        return null;
    }

    private boolean isObjectLike(Schema<?> schema) {
        return "object".equals(schemaType(schema)) || !schemaProperties(schema).isEmpty();
    }

    private boolean isArrayLike(Schema<?> schema) {
        return "array".equals(schemaType(schema)) || schema.getItems() != null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Schema<?>> schemaProperties(Schema<?> schema) {
        Map<String, Schema<?>> result = new TreeMap<>();
        if (schema == null || schema.getProperties() == null) {
            return result;
        }
        for (Map.Entry<String, Schema> entry : schema.getProperties().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Returns an empty immutable set when nothing is required; callers only read it.
     */
    private Set<String> requiredProperties(Schema<?> schema) {
        if (schema == null || schema.getRequired() == null || schema.getRequired().isEmpty()) {
            return Set.of();
        }
        return new HashSet<>(schema.getRequired());
    }

    /**
     * Converts each enum value with String.valueOf so values of different Java types can be
     * compared as text.
     */
    private Set<String> enumValues(List<?> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        Set<String> result = new HashSet<>();
        for (Object value : values) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /**
     * Anything that is not a Boolean, including null and a Schema, counts as allowed; only
     * Boolean.FALSE disallows extra properties.
     */
    private boolean additionalPropertiesAllowed(Object additionalProperties) {
        return !(additionalProperties instanceof Boolean) || Boolean.TRUE.equals(additionalProperties);
    }

    /**
     * Returns the schema form of additionalProperties, or null for a Boolean or absent value.
     */
    private Schema<?> additionalPropertiesSchema(Object additionalProperties) {
        return additionalProperties instanceof Schema ? (Schema<?>) additionalProperties : null;
    }

    /**
     * Plain identifiers use dot notation and other names use quoted brackets. For example, "$" +
     * "id" gives "$.id", and "first-name" gives "$['first-name']". A single quote inside a name is
     * backslash-escaped. A blank parent defaults to "$", and a null property renders as "['']".
     */
    private String childPath(String parent, String property) {
        String base = isBlank(parent) ? "$" : parent;
        if (property != null && property.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return base + "." + property;
        }
        String escaped = property != null ? property.replace("'", "\\'") : "";
        return base + "['" + escaped + "']";
    }

    /**
     * Response messages include the status code label and parameter messages include the "in:name"
     * key. Request messages have no label because a request scope has none.
     */
    private String mediaTypeAddedMessage(SchemaScope scope, String mediaType) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "response " + scope.label + " media type added: " + mediaType;
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "parameter media type added: " + scope.label + " " + mediaType;
        }
        return "request media type added: " + mediaType;
    }

    private String mediaTypeRemovedMessage(SchemaScope scope, String mediaType) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "response " + scope.label + " media type removed: " + mediaType;
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "parameter media type removed: " + scope.label + " " + mediaType;
        }
        return "request media type removed: " + mediaType;
    }

    /**
     * Like the other property messages below, the location is prefixed with the media type when
     * the scope has one.
     */
    private String newOptionalPropertyMessage(SchemaScope scope, String path) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "new optional response property: " + scope.label + " " + scopedPath(scope, path);
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "new optional parameter property: " + scope.label + " " + scopedPath(scope, path);
        }
        return "new optional request property: " + scopedPath(scope, path);
    }

    private String newRequiredPropertyMessage(SchemaScope scope, String path) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "new required response property: " + scope.label + " " + scopedPath(scope, path);
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "new required parameter property: " + scope.label + " " + scopedPath(scope, path);
        }
        return "new required request property: " + scopedPath(scope, path);
    }

    private String propertyRemovedMessage(SchemaScope scope, String path) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "response property removed: " + scope.label + " " + scopedPath(scope, path);
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "parameter property removed: " + scope.label + " " + scopedPath(scope, path);
        }
        return "request property removed: " + scopedPath(scope, path);
    }

    private String propertyBecameRequiredMessage(SchemaScope scope, String path) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "response property became required: " + scope.label + " " + scopedPath(scope, path);
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "parameter property became required: " + scope.label + " " + scopedPath(scope, path);
        }
        return "request property became required: " + scopedPath(scope, path);
    }

    private String propertyBecameOptionalMessage(SchemaScope scope, String path) {
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            return "response property became optional: " + scope.label + " " + scopedPath(scope, path);
        }
        if (scope.kind == SchemaScopeKind.PARAMETER) {
            return "parameter property became optional: " + scope.label + " " + scopedPath(scope, path);
        }
        return "request property became optional: " + scopedPath(scope, path);
    }

    /**
     * The widened, narrowed and incompatible variants differ only in the action word passed to
     * schemaMessage.
     */
    private String schemaWidenedMessage(SchemaScope scope, String path, String detail) {
        return schemaMessage(scope, "widened", path, detail);
    }

    private String schemaNarrowedMessage(SchemaScope scope, String path, String detail) {
        return schemaMessage(scope, "narrowed", path, detail);
    }

    private String schemaIncompatibleMessage(SchemaScope scope, String path, String detail) {
        return schemaMessage(scope, "changed incompatibly", path, detail);
    }

    /**
     * Unknown messages carry no detail, so schemaMessage omits the parenthesised part.
     */
    private String schemaUnknownMessage(SchemaScope scope, String path) {
        return schemaMessage(scope, "compatibility unknown", path, null);
    }

    /**
     * For example, a response scope with label "200", media type "application/json", path "$.id"
     * and detail "type changed" yields "response 200 schema changed incompatibly: application/json
     * $.id (type changed)".
     */
    private String schemaMessage(SchemaScope scope, String action, String path, String detail) {
        String target;
        if (scope.kind == SchemaScopeKind.RESPONSE) {
            target = "response " + scope.label + " schema";
        } else if (scope.kind == SchemaScopeKind.PARAMETER) {
            target = "parameter schema " + scope.label;
        } else {
            target = "request schema";
        }
        StringBuilder message = new StringBuilder(target).append(' ').append(action).append(": ").append(scopedPath(scope, path));
        if (!isBlank(detail)) {
            message.append(" (").append(detail).append(')');
        }
        return message.toString();
    }

    /**
     * Parameter scopes built from a direct schema, and scopes not yet narrowed to a media type,
     * have no media type, so the path is returned alone.
     */
    private String scopedPath(SchemaScope scope, String path) {
        if (!isBlank(scope.mediaType)) {
            return scope.mediaType + " " + path;
        }
        return path;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private String blankToNull(String value) {
        return isBlank(value) ? null : value;
    }

    private boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * A TreeMap orders codes as strings, for example "200" before "404" before "default", which
     * keeps the order of response reasons repeatable.
     */
    private Map<String, ApiResponse> responsesByCode(ApiResponses responses) {
        Map<String, ApiResponse> out = new TreeMap<>();
        if (responses == null) {
            return out;
        }
        for (Map.Entry<String, ApiResponse> entry : responses.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * Builds "mediaType=signature;" segments in key order, for example
     * "application/json={...};text/plain=null;". Differing key order in the source therefore does
     * not change the result. Missing or empty content gives "none".
     */
    private String contentSchemaSignature(Content content, OpenAPI api) {
        if (content == null || content.isEmpty()) {
            return "none";
        }
        StringBuilder signature = new StringBuilder();
        content.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    signature.append(entry.getKey()).append('=');
                    Schema<?> schema = entry.getValue() != null ? entry.getValue().getSchema() : null;
                    signature.append(schemaSignature(schema, api)).append(';');
                });
        return signature.toString();
    }

    /**
     * A null schema gives "null", so two missing schemas compare equal and a missing one differs
     * from any present one.
     */
    private String schemaSignature(Schema<?> schema, OpenAPI api) {
        if (schema == null) {
            return "null";
        }
        StringBuilder signature = new StringBuilder();
        appendSchemaSignature(schema, api, signature, new HashSet<>());
        return signature.toString();
    }

    /**
     * Serializes the schema to a JSON tree with the swagger-core mapper and writes its canonical
     * form. It then appends the resolved signature of each local reference found anywhere in the
     * tree, in sorted order. A change inside a referenced component thus changes the signature of
     * every schema that points to it.
     */
    private void appendSchemaSignature(Schema<?> schema, OpenAPI api, StringBuilder signature, Set<String> resolvingRefs) {
        JsonNode schemaNode = Json.mapper().valueToTree(schema);
        appendCanonicalSchemaNode(schemaNode, null, signature);

        SortedSet<String> localRefs = new TreeSet<>();
        collectLocalSchemaRefs(schemaNode, localRefs);
        for (String ref : localRefs) {
            signature.append("|resolved:").append(ref).append('=');
            // resolvingRefs holds the chain of references currently being expanded. A reference
            // already on the chain is written as "<cycle>" instead of recursing forever.
            if (!resolvingRefs.add(ref)) {
                signature.append("<cycle>");
                continue;
            }
            Schema<?> resolved = resolveLocalSchema(api, ref);
            if (resolved == null) {
                signature.append("<unresolved>");
            } else {
                appendSchemaSignature(resolved, api, signature, resolvingRefs);
            }
            // Removing the reference after expanding it lets sibling schemas that point to the
            // same component expand it again; only the current chain is guarded.
            resolvingRefs.remove(ref);
        }
    }

    /**
     * Objects are written with sorted keys, and non-structural keys are skipped unless the parent
     * key is a schema map, whose keys are property names. A property named "description" is
     * therefore kept. For example, {"required":["b","a"],"type":"object","description":"x"}
     * becomes {required:["a","b"],type:"object"}.
     */
    private void appendCanonicalSchemaNode(JsonNode node, String fieldName, StringBuilder out) {
        if (node == null || node.isNull()) {
            out.append("null");
            return;
        }
        if (node.isObject()) {
            out.append('{');
            List<String> fieldNames = new ArrayList<>();
            node.fieldNames().forEachRemaining(fieldNames::add);
            Collections.sort(fieldNames);
            boolean schemaMap = isSchemaMapField(fieldName);
            boolean first = true;
            for (String name : fieldNames) {
                if (!schemaMap && isNonStructuralSchemaField(name)) {
                    continue;
                }
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(name).append(':');
                appendCanonicalSchemaNode(node.get(name), name, out);
            }
            out.append('}');
            return;
        }
        if (node.isArray()) {
            List<String> values = new ArrayList<>();
            for (JsonNode item : node) {
                StringBuilder value = new StringBuilder();
                // Array elements inherit the parent key, so elements of allOf or required are
                // rendered under the same field name.
                appendCanonicalSchemaNode(item, fieldName, value);
                values.add(value.toString());
            }
            if (UNORDERED_SCHEMA_ARRAY_FIELDS.contains(fieldName)) {
                Collections.sort(values);
            }
            out.append('[').append(String.join(",", values)).append(']');
            return;
        }
        // Scalars use Jackson's JSON text, so strings stay quoted and "1" differs from 1.
        out.append(node.toString());
    }

    private boolean isNonStructuralSchemaField(String fieldName) {
        return NON_STRUCTURAL_SCHEMA_FIELDS.contains(fieldName) || (fieldName != null && fieldName.startsWith("x-"));
    }

    /**
     * Values under these keys map names to schemas, so their keys are names and must not be
     * filtered as non-structural fields.
     */
    private boolean isSchemaMapField(String fieldName) {
        return "properties".equals(fieldName)
                || "patternProperties".equals(fieldName)
                || "dependentSchemas".equals(fieldName)
                || "definitions".equals(fieldName)
                || "$defs".equals(fieldName);
    }

    /**
     * Walks every nested object and array and collects textual $ref values that start with the
     * local prefix. Other references stay only as text inside the canonical output.
     */
    private void collectLocalSchemaRefs(JsonNode node, Set<String> refs) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isObject()) {
            JsonNode refNode = node.get("$ref");
            if (refNode != null && refNode.isTextual() && refNode.textValue().startsWith(LOCAL_SCHEMA_REF_PREFIX)) {
                refs.add(refNode.textValue());
            }
            node.elements().forEachRemaining(child -> collectLocalSchemaRefs(child, refs));
            return;
        }
        if (node.isArray()) {
            node.elements().forEachRemaining(child -> collectLocalSchemaRefs(child, refs));
        }
    }

    @SuppressWarnings("unchecked")
    private Schema<?> resolveLocalSchema(OpenAPI api, String ref) {
        if (api == null || api.getComponents() == null || api.getComponents().getSchemas() == null) {
            return null;
        }
        if (ref == null || !ref.startsWith(LOCAL_SCHEMA_REF_PREFIX)) {
            return null;
        }
        String schemaName = ref.substring(LOCAL_SCHEMA_REF_PREFIX.length()).replace("~1", "/").replace("~0", "~");
        return api.getComponents().getSchemas().get(schemaName);
    }

    /**
     * Picks the wording of messages. RESPONSE also makes a property becoming optional count as
     * breaking.
     */
    private enum SchemaScopeKind {
        PARAMETER,
        REQUEST,
        RESPONSE
    }

    /**
     * Immutable description of where a schema sits. The label is the parameter key or the status
     * code and is null for the request body. withMediaType returns a copy once the comparison
     * descends into a content entry.
     */
    private static final class SchemaScope {
        private final SchemaScopeKind kind;
        private final String label;
        private final String mediaType;

        private SchemaScope(SchemaScopeKind kind, String label, String mediaType) {
            this.kind = kind;
            this.label = label;
            this.mediaType = mediaType;
        }

        static SchemaScope parameter(String key) {
            return new SchemaScope(SchemaScopeKind.PARAMETER, key, null);
        }

        static SchemaScope request() {
            return new SchemaScope(SchemaScopeKind.REQUEST, null, null);
        }

        static SchemaScope response(String code) {
            return new SchemaScope(SchemaScopeKind.RESPONSE, code, null);
        }

        SchemaScope withMediaType(String mediaType) {
            return new SchemaScope(kind, label, mediaType);
        }
    }

    /**
     * A null schema with unresolved false means there is simply no schema. unresolved true means a
     * reference could not be followed, which callers turn into an unknown reason.
     */
    private static final class SchemaResolveResult {
        private final Schema<?> schema;
        private final boolean unresolved;

        private SchemaResolveResult(Schema<?> schema, boolean unresolved) {
            this.schema = schema;
            this.unresolved = unresolved;
        }
    }

    /**
     * Collects reasons for one operation in four buckets. impact picks the most severe non-empty
     * bucket in the order breaking, unknown, non-breaking, doc. For example, one breaking plus one
     * doc reason gives BREAKING, unknown plus non-breaking gives UNKNOWN, and doc reasons alone
     * give DOC_ONLY.
     */
    private static final class ChangeAnalysis {
        private final List<String> docReasons = new ArrayList<>();
        private final List<String> nonBreakingReasons = new ArrayList<>();
        private final List<String> breakingReasons = new ArrayList<>();
        private final List<String> unknownReasons = new ArrayList<>();

        void doc(String reason) {
            docReasons.add(reason);
        }

        void nonBreaking(String reason) {
            nonBreakingReasons.add(reason);
        }

        void breaking(String reason) {
            breakingReasons.add(reason);
        }

        void unknown(String reason) {
            unknownReasons.add(reason);
        }

        /**
         * Total across all buckets; analyzeSchemaCompatibility compares it before and after its
         * rules run.
         */
        int reasonCount() {
            return docReasons.size() + nonBreakingReasons.size() + breakingReasons.size() + unknownReasons.size();
        }

        boolean isChanged() {
            return !docReasons.isEmpty()
                    || !nonBreakingReasons.isEmpty()
                    || !breakingReasons.isEmpty()
                    || !unknownReasons.isEmpty();
        }

        ChangeImpact impact() {
            if (!isChanged()) {
                return ChangeImpact.NONE;
            }
            if (!breakingReasons.isEmpty()) {
                return ChangeImpact.BREAKING;
            }
            if (!unknownReasons.isEmpty()) {
                return ChangeImpact.UNKNOWN;
            }
            if (!nonBreakingReasons.isEmpty()) {
                return ChangeImpact.NON_BREAKING;
            }
            return ChangeImpact.DOC_ONLY;
        }

        /**
         * Reasons are grouped by severity, most severe first, and keep insertion order within each
         * group.
         */
        List<String> reasons() {
            List<String> all = new ArrayList<>();
            all.addAll(breakingReasons);
            all.addAll(unknownReasons);
            all.addAll(nonBreakingReasons);
            all.addAll(docReasons);
            return all;
        }
    }
}
