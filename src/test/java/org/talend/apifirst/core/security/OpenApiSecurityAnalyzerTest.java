/*
 * Checks how OpenApiSecurityAnalyzer classifies security on a first load and on an update. Each
 * case builds small contracts from YAML text and then passes them to analyze, with null as the
 * current contract for a first load. The assertions read the effective security of each operation,
 * the totals, the change for each operation and the summary of each scheme. The helpers work as a
 * chain: operations pairs names with security snippets, contract turns each pair into a GET path
 * and loads the YAML, and security looks up the loaded operation's result by the same path.
 */
package org.talend.apifirst.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.talend.apifirst.core.contract.ApiContractLoader;
import org.talend.apifirst.core.model.OperationKey;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.ContractSecurityClassification;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.EffectiveSecurity;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.OperationSecurityChange;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.SchemeChange;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.SchemeSummary;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.SecurityAnalysis;
import org.talend.apifirst.core.security.OpenApiSecurityAnalyzer.SecuritySource;

class OpenApiSecurityAnalyzerTest {

    /**
     * The %s fills bearerFormat, so the update test can vary that one field ("JWT" versus
     * "opaque") while every other scheme stays the same.
     */
    private static final String SCHEMES = """
            components:
              securitySchemes:
                bearer: {type: http, scheme: bearer, bearerFormat: %s}
                key: {type: apiKey, in: header, name: X-Key}
                oauth: {type: oauth2, flows: {clientCredentials: {tokenUrl: 'https://auth/token', scopes: {read: r, write: w}}}}
            """;

    private final OpenApiSecurityAnalyzer analyzer = new OpenApiSecurityAnalyzer();

    /** A contract whose operation at /{name} has the given security, or none when null. */
    private static OpenAPI contract(String global, Map<String, String> operations, String schemes) {
        StringBuilder yaml = new StringBuilder("openapi: 3.0.3\ninfo: {title: T, version: '1'}\n");
        // The top-level security line is written only for a non-null argument, so null yields a
        // contract without global security, where operations lacking their own security fall to
        // NO_SECURITY_DECLARED instead of GLOBAL_INHERITED.
        if (global != null) yaml.append("security: ").append(global).append('\n');
        yaml.append("paths:\n");
        // A null security omits the operation's key so the operation inherits the global value,
        // while "[]" writes an explicit empty list; the indentation places get under the path and
        // security under get.
        operations.forEach((name, security) -> yaml.append("  /").append(name).append(":\n    get:\n")
                .append(security != null ? "      security: " + security + "\n" : "")
                .append("      responses: {'200': {description: ok}}\n"));
        // Schemes are appended after the paths block and begin at column zero, so components lands
        // at the document's top level.
        return new ApiContractLoader().loadFromString(yaml + schemes, null).getOpenApi();
    }

    private static Map<String, String> operations(String... nameAndSecurity) {
        Map<String, String> result = new TreeMap<>();
        // Arguments are read as name/security pairs, so an odd count fails at i + 1; the TreeMap
        // sorts paths by name and accepts null values.
        for (int i = 0; i < nameAndSecurity.length; i += 2) result.put(nameAndSecurity[i], nameAndSecurity[i + 1]);
        return result;
    }

    private static EffectiveSecurity security(SecurityAnalysis analysis, String name) {
        // Paths are looked up as "/" plus the name with an upper-case GET, matching the single get
        // written by contract.
        return analysis.getLoadedOperation(new OperationKey("/" + name, "GET")).getEffectiveSecurity();
    }

    @Test
    void firstLoadClassifiesEveryOperationAndScheme() {
        // A null current contract marks a first load, so every change reported is INITIAL; global
        // bearer security applies to /global only.
        SecurityAnalysis analysis = analyzer.analyze(null, contract("[{bearer: []}]", operations(
                "global", null,
                "oauth", "[{oauth: [write, read]}]",
                "public", "[]",
                "optional", "[{}, {key: []}]",
                "both", "[{bearer: [], key: []}]",
                "either", "[{bearer: []}, {key: []}]",
                "ghost", "[{ghost: []}]"), SCHEMES.formatted("JWT")));

        assertFalse(analysis.isUpdate());
        assertEquals(SecuritySource.GLOBAL_INHERITED, security(analysis, "global").getSource());
        assertEquals("Bearer", security(analysis, "global").getDisplayText());
        assertEquals(SecuritySource.OPERATION_LEVEL, security(analysis, "oauth").getSource());
        assertEquals("OAuth 2.0 · read, write", security(analysis, "oauth").getDisplayText());
        assertEquals(ContractSecurityClassification.EXPLICITLY_PUBLIC, security(analysis, "public").getClassification());
        assertEquals(ContractSecurityClassification.OPTIONAL_AUTHENTICATION, security(analysis, "optional").getClassification());
        assertEquals("Bearer + API Key", security(analysis, "both").getDisplayText());
        assertEquals("Bearer OR API Key", security(analysis, "either").getDisplayText());
        assertEquals(OpenApiSecurityAnalyzer.SecurityCategory.MULTIPLE_ALTERNATIVES, security(analysis, "either").getCategory());
        assertEquals(ContractSecurityClassification.INVALID_OR_UNRESOLVED_REQUIREMENT, security(analysis, "ghost").getClassification());
        // Trace: required counts global, oauth, both and either (4); public, optional and ghost
        // add one each; none is 0 because global security covers the omitted case, giving 7
        // operations in all.
        assertEquals(List.of(4, 1, 1, 0, 1), List.of(analysis.getSecurityRequiredOperations(),
                analysis.getExplicitlyPublicOperations(), analysis.getOptionalAuthenticationOperations(),
                analysis.getOperationsWithNoSecurity(), analysis.getInvalidOrUnresolvedOperations()));
        assertEquals(OperationSecurityChange.INITIAL, analysis.getOperationChange(new OperationKey("/global", "GET")));

        List<SchemeSummary> schemes = analysis.getSchemes();
        // Schemes come back sorted by name, and details are rendered per type: http scheme and
        // format, apiKey location and name, oauth2 flow and token URL.
        assertEquals(List.of("bearer", "key", "oauth"), schemes.stream().map(SchemeSummary::getName).toList());
        assertEquals(List.of("http/bearer, bearerFormat: JWT", "header: X-Key", "flow: clientCredentials, tokenUrl: https://auth/token"),
                schemes.stream().map(SchemeSummary::getContractDetails).toList());
        // Bearer is used by /global (inherited), /both and /either, which makes 3.
        assertEquals(3, schemes.get(0).getLoadedUsageCount());
        assertTrue(schemes.stream().allMatch(scheme -> scheme.getChange() == SchemeChange.INITIAL));
        assertEquals("Scheme is not defined in components.securitySchemes", OpenApiSecurityAnalyzer.describeScheme(null));
    }

    @Test
    void updateReportsOperationAndSchemeChanges() {
        // The legacy line has four spaces of indentation so it sits under securitySchemes; it
        // exists only in the current contract.
        String legacy = SCHEMES.formatted("JWT") + "    legacy: {type: apiKey, in: query, name: k}\n";
        OpenAPI current = contract(null, operations("a", null, "b", "[{bearer: []}]", "c", "[{oauth: [read]}]",
                "d", "[{bearer: []}]", "gone", "[{legacy: []}]"), legacy);
        OpenAPI loaded = contract(null, operations("a", "[{bearer: []}]", "b", "[]", "c", "[{oauth: [read, write]}]",
                "d", "[{bearer: []}]", "new", "[{bearer: []}]"), SCHEMES.formatted("opaque"));
        SecurityAnalysis analysis = analyzer.analyze(current, loaded);

        // Trace: /a goes from none to bearer, /b from bearer to [], /c from scopes [read] to
        // [read, write], /d is identical, /gone exists only in current and /new only in loaded.
        assertEquals(List.of(OperationSecurityChange.NEWLY_PROTECTED, OperationSecurityChange.BECAME_PUBLIC,
                OperationSecurityChange.SCOPE_CHANGED, OperationSecurityChange.NO_CHANGE,
                OperationSecurityChange.REMOVED_OPERATION, OperationSecurityChange.NEW_OPERATION),
                List.of("/a", "/b", "/c", "/d", "/gone", "/new").stream()
                        .map(path -> analysis.getOperationChange(new OperationKey(path, "GET"))).toList());
        assertEquals(1, analysis.getBecameProtected());
        assertEquals(1, analysis.getBecamePublic());
        // Neither contract declares top-level security, so no global change is reported.
        assertFalse(analysis.isGlobalSecurityChanged());

        Map<String, SchemeSummary> schemes = new TreeMap<>();
        analysis.getSchemes().forEach(scheme -> schemes.put(scheme.getName(), scheme));
        SchemeSummary bearer = schemes.get("bearer");
        // bearerFormat moves from JWT to opaque, a change of definition, and its usages also
        // change on /a and /b.
        assertEquals(SchemeChange.DEFINITION_AND_USAGE_CHANGED, bearer.getChange());
        assertEquals(List.of("bearerFormat"), bearer.getChangedFields());
        // Bearer usages follow path order: /a, /b, /d, /new; /d shows NO_CHANGE but is still
        // listed.
        assertEquals(List.of(OperationSecurityChange.NEWLY_PROTECTED, OperationSecurityChange.BECAME_PUBLIC,
                OperationSecurityChange.NO_CHANGE, OperationSecurityChange.NEW_OPERATION),
                bearer.getUsages().stream().map(usage -> usage.getChange()).toList());
        // The oauth definition is identical in both contracts, but the scope change on /c makes it
        // USAGE_CHANGED.
        assertEquals(SchemeChange.USAGE_CHANGED, schemes.get("oauth").getChange());
        assertEquals(SchemeChange.NO_CHANGE, schemes.get("key").getChange());
        // legacy is defined and used only in the current contract, so it is REMOVED, and its usage
        // carries the removed /gone operation.
        assertEquals(SchemeChange.REMOVED, schemes.get("legacy").getChange());
        assertTrue(schemes.get("legacy").isRemoved());
        assertEquals(OperationSecurityChange.REMOVED_OPERATION, schemes.get("legacy").getUsages().get(0).getChange());
        // /a had no security and its contract had no global value, so the current side classifies
        // it NO_SECURITY_DECLARED.
        assertEquals(ContractSecurityClassification.NO_SECURITY_DECLARED,
                analysis.getCurrentOperation(new OperationKey("/a", "GET")).getEffectiveSecurity().getClassification());
    }
}
