/*
 * Extracts one or more operations from a parsed OpenAPI model, serializes them to key-ordered
 * YAML, and packs YAML plus key=value metadata into a marker-delimited memo string that can be
 * split apart again. A typical path is readContractFileToString, readFromYamlString, then
 * buildOperationSnapshot or retainOperations, then toYamlWithResolvedRefs and toMemoString;
 * getMemoStringMetaData and getMemoStringYaml undo the last step. Every method is static, and the
 * two marker constants are the only shared state, so writer and readers must agree on them.
 */
package org.talend.apifirst.core.utils;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.OpenAPIResolver;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.apifirst.core.model.OperationKey;

public class OpenApiUtils {

    /**
     * Opens the metadata block; getMemoStringMetaData matches it only as a whole line, which is
     * why toMemoString puts a newline right after it.
     */
    private static final String META_START = "#--API-META--";

    /**
     * Ends the metadata block and starts the YAML; the metadata reader stops here and the YAML
     * reader takes everything after it.
     */
    private static final String YAML_START = "#--API-YAML--";

    /**
     * Build an OpenAPI document that contains only one path + HTTP method, plus the
     * component schemas collected for it.
     */
    public static OpenAPI buildOperationSnapshot(OpenAPI api, OperationKey key) {
        if (api == null || key == null || api.getPaths() == null) {
            return null;
        }

        PathItem originalPath = api.getPaths().get(key.getPath());
        if (originalPath == null) {
            return null;
        }

        // An unknown method name such as "fetch" makes valueOf throw IllegalArgumentException
        // here, which this method does not catch, unlike getApiOperation.
        PathItem.HttpMethod httpMethod = PathItem.HttpMethod.valueOf(key.getMethod().toUpperCase());
        Operation originalOp = originalPath.readOperationsMap().get(httpMethod);
        if (originalOp == null) {
            return null;
        }

        // Deep-copy the operation only
        Operation opCopy = Json.mapper().convertValue(originalOp, Operation.class);
        // Ensure detached responses instance
        if (opCopy.getResponses() != null) {
            ApiResponses copiedResponses = new ApiResponses();
            copiedResponses.putAll(opCopy.getResponses());
            opCopy.setResponses(copiedResponses);
        }

        OpenAPI snapshot = new OpenAPI();
        // Info is shared by reference with the source document rather than copied.
        snapshot.setInfo(api.getInfo());

        // New PathItem with only the chosen operation + path-level parameters
        PathItem singlePath = new PathItem();

        // Path-level parameters are copied only when present and non-empty, so the snapshot's
        // PathItem otherwise has no parameter list at all.
        if (originalPath.getParameters() != null && !originalPath.getParameters().isEmpty()) {
            // Deep copy to avoid shared references
            singlePath.setParameters(Json.mapper().convertValue(originalPath.getParameters(),
                    Json.mapper().getTypeFactory().constructCollectionType(List.class, Parameter.class)));
        }

        singlePath.operation(httpMethod, opCopy);

        Paths paths = new Paths();
        paths.addPathItem(key.getPath(), singlePath);
        snapshot.setPaths(paths);

        // Collect schemas that are actually used by this operation
        if (api.getComponents() != null) {
            // Without source components the snapshot gets no Components object, not an empty one;
            // the snapshot is passed in only after its paths are set.
            Components components = new Components();
            Map<String, Schema> usedSchemas = SchemaResolver.collectSchemas(snapshot, api.getComponents());
            components.setSchemas(usedSchemas);
            snapshot.setComponents(components);
        }

        return snapshot;
    }

    /**
     * Serialize a single-operation OpenAPI document to YAML with:
     * - $ref entries resolved through OpenAPIResolver
     * - map entries ordered by key
     */
    public static String toYamlWithResolvedRefs(OpenAPI snapshot) {

        // Null in gives null out, so callers can chain this after buildOperationSnapshot without
        // checking its null result.
        if (snapshot == null) {
            return null;
        }

        // Resolve $ref entries with the core OpenAPIResolver
        OpenAPI resolved = new OpenAPIResolver(snapshot).resolve();

        return toYaml(resolved);
    }

    public static String toYaml(OpenAPI openAPI) {
        try {
            // The writer turns key ordering on for this call only; the shared Yaml.mapper() is left as it is.
            ObjectWriter yamlWriter = Yaml.mapper().writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
            return yamlWriter.writeValueAsString(openAPI);
        } catch (Exception e) {
            throw new RuntimeException("Failed to serialize resolved operation snapshot to YAML", e);
        }
    }

    public static String readContractFileToString(String apiDefinitionAbsolutePath) {
        try {
            // The whole file is read at once as UTF-8; an IOException is rethrown unchecked with
            // the path in the message.
            return Files.readString(Path.of(apiDefinitionAbsolutePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read API definition from path: " + apiDefinitionAbsolutePath, e);
        }
    }

    public static OpenAPI readFromYamlString(String yamlString) {
        if (yamlString == null || yamlString.isBlank()) {
            throw new IllegalArgumentException("OpenAPI yaml is empty");
        }

        ParseOptions options = new ParseOptions();
        // Resolve is on, but full resolution and flattening are off, so local $ref entries stay as
        // references and inline schemas stay inline.
        options.setResolve(true);
        options.setResolveFully(false);
        options.setFlatten(false);

        SwaggerParseResult result = new OpenAPIV3Parser().readContents(yamlString, null, options);

        OpenAPI api = result.getOpenAPI();
        // Only a missing model counts as failure; a model parsed with warnings or errors is still
        // returned.
        if (api == null) {
            throw new IllegalStateException("OpenAPI parsing failed");
        }

        // Parser messages are not reported
        if (result.getMessages() != null && !result.getMessages().isEmpty()) {
        }

        return api;
    }

    public static Operation getApiOperation(OpenAPI openAPI, OperationKey operationKey) {
        if (openAPI == null || operationKey == null || openAPI.getPaths() == null) {
            return null;
        }

        PathItem pathItem = openAPI.getPaths().get(operationKey.getPath());
        if (pathItem == null) {
            return null;
        }

        PathItem.HttpMethod method;
        // Unlike buildOperationSnapshot, an unrecognised method name yields null here instead of
        // an exception.
        try {
            method = PathItem.HttpMethod.valueOf(operationKey.getMethod().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }

        return pathItem.readOperationsMap().get(method);
    }

    public static OpenAPI retainOperations(OpenAPI openAPI, Set<OperationKey> operationKeys) {
        if (openAPI == null) {
            return null;
        }

        // Deep copy to avoid mutating original
        OpenAPI filtered = Json.mapper().convertValue(openAPI, OpenAPI.class);

        // Even with no paths, the returned value is the copy, never the caller's object.
        if (filtered.getPaths() == null) {
            return filtered;
        }

        // Null keys are treated as an empty set, so every operation and then every path is
        // removed, leaving an empty Paths.
        Set<OperationKey> retained = (operationKeys != null) ? operationKeys : Set.of();

        Iterator<Map.Entry<String, PathItem>> paths = filtered.getPaths().entrySet().iterator();
        while (paths.hasNext()) {
            Map.Entry<String, PathItem> pathEntry = paths.next();
            PathItem pathItem = pathEntry.getValue();

            if (pathItem == null) {
                // Null path items are dropped outright.
                paths.remove();
                continue;
            }

            // Remove non-retained operations only
            for (PathItem.HttpMethod method : PathItem.HttpMethod.values()) {
                // Keys are built with the upper-case enum name, e.g. ("/pets", "GET"), so a
                // retained key matches only if it equals that form under OperationKey's equality.
                OperationKey key = new OperationKey(pathEntry.getKey(), method.name());
                if (!retained.contains(key)) {
                    // Setting the operation to null clears that method on the copied PathItem.
                    pathItem.operation(method, null);
                }
            }

            // If no operation left, remove the whole path
            if (pathItem.readOperationsMap().isEmpty()) {
                // A path left with only parameters and no operations is removed as well.
                paths.remove();
            }
        }

        return filtered;
    }

    public static String toMemoString(Map<String, String> meta, String yaml) {

        StringBuilder sb = new StringBuilder();

        // META block
        sb.append(META_START).append('\n');
        // Entries with null values are skipped; meta itself must not be null. For meta {a=1} and
        // yaml "x: y" the result is "#--API-META--\na=1\n#--API-YAML--\nx: y".
        meta.forEach((k, v) -> {
            if (v != null) {
                sb.append(k).append('=').append(v).append('\n');
            }
        });

        // YAML block
        sb.append(YAML_START).append('\n');
        // A null yaml leaves an empty YAML block after the marker.
        sb.append(yaml != null ? yaml : "");

        return sb.toString();
    }

    public static Map<String, String> getMemoStringMetaData(String memo) {
        Map<String, String> meta = new LinkedHashMap<>();

        if (memo == null || memo.isEmpty()) {
            return meta;
        }

        // Splitting on "\n" only means that with "\r\n" line ends the marker lines keep a trailing
        // "\r" and no longer match.
        String[] lines = memo.split("\n");
        boolean inMeta = false;

        for (String line : lines) {
            if (META_START.equals(line)) {
                inMeta = true;
                continue;
            }
            if (YAML_START.equals(line)) {
                break;
            }
            // Lines before the META marker and lines without '=' are ignored.
            if (inMeta && line.contains("=")) {
                int idx = line.indexOf('=');
                // The split is at the first '=', so "url=a=b" gives key "url" and value "a=b"; a
                // repeated key keeps its last value.
                meta.put(line.substring(0, idx), line.substring(idx + 1));
            }
        }

        return meta;
    }

    public static String getMemoStringYaml(String memo) {
        if (memo == null) {
            return "";
        }

        // The marker is found anywhere in the text, not only as a whole line.
        int idx = memo.indexOf(YAML_START);
        if (idx < 0) {
            return memo; // no YAML marker: the whole memo is returned
        }

        // trim drops the newline after the marker but also any leading or trailing whitespace of
        // the YAML itself.
        return memo.substring(idx + YAML_START.length()).trim();
    }
}
