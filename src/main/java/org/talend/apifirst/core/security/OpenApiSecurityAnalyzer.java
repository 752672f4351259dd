/*
 * Builds a model of the security that OpenAPI contracts apply to each operation, and compares two
 * contracts. analyze treats currentApi as the earlier state and loadedApi as the later one. It
 * indexes every operation of both and resolves its operation-level, global or absent requirements
 * into an EffectiveSecurity through resolveRequirements. It then diffs the two operation maps by
 * signature strings and builds one SchemeSummary per scheme name with per-operation usages. When
 * currentApi is null the call is an initial load and every change is INITIAL; counters always
 * describe loadedApi, and the analyzer keeps no fields between calls.
 */
package org.talend.apifirst.core.security;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.talend.apifirst.core.model.OperationKey;

/** Semantic model of OpenAPI security. */
public final class OpenApiSecurityAnalyzer {

    /**
     * Where an operation's requirements came from. operations() chooses OPERATION_LEVEL or
     * EXPLICITLY_PUBLIC when the operation has its own security list, GLOBAL_INHERITED when the
     * document has a non-empty global list, and NONE otherwise.
     */
    public enum SecuritySource {
        OPERATION_LEVEL("Operation-level"),
        GLOBAL_INHERITED("Global inherited"),
        EXPLICITLY_PUBLIC("Explicitly public"),
        NONE("None");
        private final String label;
        SecuritySource(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * Coarse kind shown for an operation. PUBLIC covers empty requirements and optional
     * authentication. A single scheme maps by its type in category(SecurityScheme). More than one
     * alternative or scheme gives MULTIPLE_ALTERNATIVES, and invalid requirements give
     * UNSUPPORTED.
     */
    public enum SecurityCategory {
        PUBLIC("Public"),
        BASIC_AUTH("Basic Auth"),
        JWT_OIDC("JWT/OIDC"),
        API_KEY("API Key"),
        MULTIPLE_ALTERNATIVES("Multiple alternatives"),
        UNSUPPORTED("Unsupported");
        private final String label;
        SecurityCategory(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * Per-scheme verdict from compareSchemes. INITIAL is given to every scheme when there is no
     * earlier contract to compare with.
     */
    public enum SchemeChange {
        INITIAL("Loaded"),
        NO_CHANGE("No change"),
        NEW("New scheme"),
        REMOVED("Removed"),
        DEFINITION_CHANGED("Definition changed"),
        USAGE_CHANGED("Usage changed"),
        DEFINITION_AND_USAGE_CHANGED("Definition + usage changed");
        private final String label;
        SchemeChange(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * Shared by operation-level diffs in compareOperations and per-scheme usage diffs in
     * mergeUsages, which assign these values by different rules.
     */
    public enum OperationSecurityChange { INITIAL, NO_CHANGE, NEW_OPERATION, REMOVED_OPERATION,
        NEWLY_PROTECTED, BECAME_PUBLIC, SCOPE_CHANGED, SCHEME_CHANGED }

    /**
     * Contract verdict for one operation, decided in resolveRequirements. EXPLICITLY_PUBLIC,
     * OPTIONAL_AUTHENTICATION and NO_SECURITY_DECLARED all count as public in
     * EffectiveSecurity.isPublic.
     */
    public enum ContractSecurityClassification {
        SECURITY_REQUIRED("Security required"),
        EXPLICITLY_PUBLIC("Explicitly public"),
        OPTIONAL_AUTHENTICATION("Optional authentication"),
        NO_SECURITY_DECLARED("No security declared"),
        INVALID_OR_UNRESOLVED_REQUIREMENT("Invalid / unresolved requirement");
        private final String label;
        ContractSecurityClassification(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * One scheme entry inside a requirement object, with its requested scopes sorted and null
     * scopes dropped. When the scheme is unresolved, definition may be null.
     */
    public static final class SchemeReference {
        private final String name;
        private final String typeLabel;
        private final List<String> scopes;
        private final SecurityScheme definition;
        /**
         * False when the name is null or blank, or has no definition with a type in this
         * contract's components.securitySchemes.
         */
        private final boolean resolved;

        private SchemeReference(String name, String typeLabel, List<String> scopes,
                SecurityScheme definition, boolean resolved) {
            this.name = name;
            this.typeLabel = typeLabel;
            this.scopes = List.copyOf(scopes);
            this.definition = definition;
            this.resolved = resolved;
        }
        public String getName() { return name; }
        public String getTypeLabel() { return typeLabel; }
        public List<String> getScopes() { return scopes; }
        public SecurityScheme getDefinition() { return definition; }
        public boolean isResolved() { return resolved; }
    }

    /**
     * One requirement object, whose schemes must all be satisfied together. An empty scheme list
     * comes from an empty requirement object and lets the operation be called without credentials.
     */
    public static final class SecurityAlternative {
        private final List<SchemeReference> schemes;
        private SecurityAlternative(List<SchemeReference> schemes) { this.schemes = List.copyOf(schemes); }
        public List<SchemeReference> getSchemes() { return schemes; }
        public boolean isPublic() { return schemes.isEmpty(); }
    }

    /**
     * Resolved security of one operation or of the global list. The signature is compared only for
     * equality when diffing. It leaves out the source, so the same requirements inherited globally
     * or declared on the operation compare as equal.
     */
    public static final class EffectiveSecurity {
        private final SecuritySource source;
        private final List<SecurityAlternative> alternatives;
        private final ContractSecurityClassification classification;
        private final SecurityCategory category;
        private final String displayText;
        /**
         * Canonical string built by signature(alternatives), or one of two fixed strings when
         * there are no alternatives.
         */
        private final String signature;

        private EffectiveSecurity(SecuritySource source, List<SecurityAlternative> alternatives,
                ContractSecurityClassification classification, SecurityCategory category,
                String displayText, String signature) {
            this.source = source;
            this.alternatives = List.copyOf(alternatives);
            this.classification = classification;
            this.category = category;
            this.displayText = displayText;
            this.signature = signature;
        }
        public SecuritySource getSource() { return source; }
        public List<SecurityAlternative> getAlternatives() { return alternatives; }
        public ContractSecurityClassification getClassification() { return classification; }
        public SecurityCategory getCategory() { return category; }
        public String getDisplayText() { return displayText; }
        /**
         * An invalid or unresolved requirement counts as protected here. This matters for the
         * NEWLY_PROTECTED and BECAME_PUBLIC decisions in compareEffective.
         */
        public boolean isPublic() { return classification == ContractSecurityClassification.EXPLICITLY_PUBLIC
                || classification == ContractSecurityClassification.OPTIONAL_AUTHENTICATION
                || classification == ContractSecurityClassification.NO_SECURITY_DECLARED; }
        public boolean isInvalidOrUnresolved() {
            return classification == ContractSecurityClassification.INVALID_OR_UNRESOLVED_REQUIREMENT;
        }
        /** @deprecated Use {@link #isInvalidOrUnresolved()}. */
        @Deprecated
        public boolean isUnsupported() { return isInvalidOrUnresolved(); }
        /**
         * True for an OR of requirements, or for any requirement that combines schemes with AND.
         * For example, [{a:[]},{b:[]}] and [{a:[], b:[]}] both give true, while [{a:[]}] gives
         * false.
         */
        public boolean hasMultipleRequirements() {
            return alternatives.size() > 1 || alternatives.stream().anyMatch(alternative -> alternative.getSchemes().size() > 1);
        }
        /**
         * Names in first-seen order across alternatives, with duplicates removed. compareEffective
         * compares these sets to tell a scope-only change from a scheme change.
         */
        public Set<String> getSchemeNames() {
            Set<String> result = new LinkedHashSet<>();
            for (SecurityAlternative alternative : alternatives) {
                for (SchemeReference scheme : alternative.getSchemes()) result.add(scheme.getName());
            }
            return Collections.unmodifiableSet(result);
        }
        /**
         * Sorted union of the scopes of every scheme in every alternative, so scopes of different
         * schemes merge into one set.
         */
        public Set<String> getScopes() {
            Set<String> result = new TreeSet<>();
            for (SecurityAlternative alternative : alternatives) {
                for (SchemeReference scheme : alternative.getSchemes()) result.addAll(scheme.getScopes());
            }
            return Collections.unmodifiableSet(result);
        }
        private String getSignature() { return signature; }
    }

    /**
     * Pairs an operation key with its resolved security and its operationId, which operations()
     * turns into an empty string when absent.
     */
    public static final class OperationSecurity {
        private final OperationKey key;
        private final String operationId;
        private final EffectiveSecurity effectiveSecurity;
        private OperationSecurity(OperationKey key, String operationId, EffectiveSecurity effectiveSecurity) {
            this.key = key;
            this.operationId = operationId;
            this.effectiveSecurity = effectiveSecurity;
        }
        public OperationKey getKey() { return key; }
        public String getOperationId() { return operationId; }
        public EffectiveSecurity getEffectiveSecurity() { return effectiveSecurity; }
    }

    /**
     * How one operation uses one particular scheme. mergeUsages takes source and scopes from the
     * earlier snapshot when the scheme stopped being used there, and from the later snapshot
     * otherwise.
     */
    public static final class SchemeUsage {
        private final OperationKey key;
        private final String operationId;
        private final SecuritySource source;
        private final List<String> scopes;
        private final OperationSecurityChange change;
        private SchemeUsage(OperationKey key, String operationId, SecuritySource source,
                List<String> scopes, OperationSecurityChange change) {
            this.key = key;
            this.operationId = operationId;
            this.source = source;
            this.scopes = List.copyOf(scopes);
            this.change = change;
        }
        public OperationKey getKey() { return key; }
        public String getOperationId() { return operationId; }
        public SecuritySource getSource() { return source; }
        public List<String> getScopes() { return scopes; }
        public OperationSecurityChange getChange() { return change; }
    }

    /**
     * Per-scheme row that compares the scheme's definition and usage between the earlier (current)
     * and later (loaded) contracts.
     */
    public static final class SchemeSummary {
        private final String name;
        private final SecurityScheme currentDefinition;
        private final SecurityScheme loadedDefinition;
        private final String typeLabel;
        private final String contractDetails;
        private final int currentUsageCount;
        private final int loadedUsageCount;
        private final SchemeChange change;
        private final List<String> changedFields;
        private final List<SchemeUsage> usages;

        /**
         * Type label and details describe the loaded definition when it is present and fall back
         * to the current one, so a removed scheme still shows what it was.
         */
        private SchemeSummary(String name, SecurityScheme currentDefinition, SecurityScheme loadedDefinition,
                int currentUsageCount, int loadedUsageCount, SchemeChange change, List<String> changedFields,
                List<SchemeUsage> usages) {
            this.name = name;
            this.currentDefinition = currentDefinition;
            this.loadedDefinition = loadedDefinition;
            SecurityScheme displayedDefinition = loadedDefinition != null ? loadedDefinition : currentDefinition;
            typeLabel = OpenApiSecurityAnalyzer.typeLabel(displayedDefinition);
            contractDetails = describeScheme(displayedDefinition);
            this.currentUsageCount = currentUsageCount;
            this.loadedUsageCount = loadedUsageCount;
            this.change = change;
            this.changedFields = List.copyOf(changedFields);
            this.usages = List.copyOf(usages);
        }
        public String getName() { return name; }
        public SecurityScheme getCurrentDefinition() { return currentDefinition; }
        public SecurityScheme getLoadedDefinition() { return loadedDefinition; }
        /**
         * During an initial load every name comes from the loaded map, so this is false for every
         * summary then.
         */
        public boolean isRemoved() { return loadedDefinition == null; }
        public String getTypeLabel() { return typeLabel; }
        /** One-line description of the scheme definition. */
        public String getContractDetails() { return contractDetails; }
        public int getCurrentUsageCount() { return currentUsageCount; }
        public int getLoadedUsageCount() { return loadedUsageCount; }
        public SchemeChange getChange() { return change; }
        public List<String> getChangedFields() { return changedFields; }
        public List<SchemeUsage> getUsages() { return usages; }
        /**
         * Sorted union of usage scopes, skipping usages whose operation no longer exists in the
         * loaded contract.
         */
        public Set<String> getScopes() {
            Set<String> result = new TreeSet<>();
            for (SchemeUsage usage : usages) {
                if (usage.getChange() != OperationSecurityChange.REMOVED_OPERATION) result.addAll(usage.getScopes());
            }
            return Collections.unmodifiableSet(result);
        }
    }

    /**
     * Result of analyze. The five classification counters describe only the loaded contract, while
     * the change map covers operations of either contract.
     */
    public static final class SecurityAnalysis {
        /**
         * True when an earlier contract was given, i.e. currentApi was not null.
         */
        private final boolean update;
        private final boolean globalSecurityDefined;
        private final EffectiveSecurity globalSecurity;
        private final boolean globalSecurityChanged;
        private final Map<OperationKey, OperationSecurity> currentOperations;
        private final Map<OperationKey, OperationSecurity> loadedOperations;
        private final Map<OperationKey, OperationSecurityChange> operationChanges;
        private final List<SchemeSummary> schemes;
        private final int securityRequiredOperations;
        private final int explicitlyPublicOperations;
        private final int optionalAuthenticationOperations;
        private final int operationsWithNoSecurity;
        private final int invalidOrUnresolvedOperations;
        private final int becameProtected;
        private final int becamePublic;

        private SecurityAnalysis(boolean update, boolean globalSecurityDefined,
                EffectiveSecurity globalSecurity, boolean globalSecurityChanged,
                Map<OperationKey, OperationSecurity> currentOperations,
                Map<OperationKey, OperationSecurity> loadedOperations,
                Map<OperationKey, OperationSecurityChange> operationChanges,
                List<SchemeSummary> schemes, int securityRequiredOperations,
                int explicitlyPublicOperations, int optionalAuthenticationOperations,
                int operationsWithNoSecurity, int invalidOrUnresolvedOperations,
                int becameProtected, int becamePublic) {
            this.update = update;
            this.globalSecurityDefined = globalSecurityDefined;
            this.globalSecurity = globalSecurity;
            this.globalSecurityChanged = globalSecurityChanged;
            // Loaded operations are copied through a LinkedHashMap so getLoadedOperations keeps
            // the sorted key order built by operations(). Map.copyOf gives no defined iteration
            // order.
            this.currentOperations = Map.copyOf(currentOperations);
            this.loadedOperations = Collections.unmodifiableMap(new LinkedHashMap<>(loadedOperations));
            this.operationChanges = Map.copyOf(operationChanges);
            this.schemes = List.copyOf(schemes);
            this.securityRequiredOperations = securityRequiredOperations;
            this.explicitlyPublicOperations = explicitlyPublicOperations;
            this.optionalAuthenticationOperations = optionalAuthenticationOperations;
            this.operationsWithNoSecurity = operationsWithNoSecurity;
            this.invalidOrUnresolvedOperations = invalidOrUnresolvedOperations;
            this.becameProtected = becameProtected;
            this.becamePublic = becamePublic;
        }
        public boolean isUpdate() { return update; }
        public boolean isGlobalSecurityDefined() { return globalSecurityDefined; }
        public EffectiveSecurity getGlobalSecurity() { return globalSecurity; }
        public boolean isGlobalSecurityChanged() { return globalSecurityChanged; }
        public OperationSecurity getCurrentOperation(OperationKey key) { return currentOperations.get(key); }
        public OperationSecurity getLoadedOperation(OperationKey key) { return loadedOperations.get(key); }
        public Collection<OperationSecurity> getLoadedOperations() { return loadedOperations.values(); }
        /**
         * analyze puts every key of either contract into the map, so the fallback is reached only
         * for keys neither contract has. It gives NO_CHANGE for updates and INITIAL for initial
         * loads.
         */
        public OperationSecurityChange getOperationChange(OperationKey key) {
            return operationChanges.getOrDefault(key, update ? OperationSecurityChange.NO_CHANGE : OperationSecurityChange.INITIAL);
        }
        public List<SchemeSummary> getSchemes() { return schemes; }
        /**
         * Counts only loaded operations. This equals the sum of the five classification counters,
         * because resolveRequirements gives each operation exactly one classification.
         */
        public int getTotalOperations() { return loadedOperations.size(); }
        /** @deprecated Replaced by {@link #getSecurityRequiredOperations()}. */
        @Deprecated
        public int getSecuredOperations() { return getSecurityRequiredOperations(); }
        public int getSecurityRequiredOperations() { return securityRequiredOperations; }
        public int getExplicitlyPublicOperations() { return explicitlyPublicOperations; }
        public int getOptionalAuthenticationOperations() { return optionalAuthenticationOperations; }
        public int getOperationsWithNoSecurity() { return operationsWithNoSecurity; }
        public int getInvalidOrUnresolvedOperations() { return invalidOrUnresolvedOperations; }
        /**
         * Recounts from the loaded operations on every call. For any classification it matches the
         * counter fixed in analyze.
         */
        public int getOperationCount(ContractSecurityClassification classification) {
            return (int) loadedOperations.values().stream()
                    .filter(operation -> operation.getEffectiveSecurity().getClassification() == classification)
                    .count();
        }
        public int getBecameProtected() { return becameProtected; }
        public int getBecamePublic() { return becamePublic; }
    }

    /**
     * Either argument may be null, which gives empty scheme and operation maps. Each contract's
     * operations resolve only against that contract's own schemes, so a scheme defined only in the
     * other contract is unresolved.
     */
    public SecurityAnalysis analyze(OpenAPI currentApi, OpenAPI loadedApi) {
        boolean update = currentApi != null;
        Map<String, SecurityScheme> currentSchemes = schemes(currentApi);
        Map<String, SecurityScheme> loadedSchemes = schemes(loadedApi);
        Map<OperationKey, OperationSecurity> currentOperations = operations(currentApi, currentSchemes);
        Map<OperationKey, OperationSecurity> loadedOperations = operations(loadedApi, loadedSchemes);
        Map<OperationKey, OperationSecurityChange> operationChanges =
                compareOperations(update, currentOperations, loadedOperations);
        // Only the two direction changes are tallied. Other change values, including per-scheme
        // usage verdicts, are not counted.
        int becameProtected = 0;
        int becamePublic = 0;
        for (OperationSecurityChange change : operationChanges.values()) {
            if (change == OperationSecurityChange.NEWLY_PROTECTED) becameProtected++;
            if (change == OperationSecurityChange.BECAME_PUBLIC) becamePublic++;
        }
        int securityRequired = operationCount(loadedOperations,
                ContractSecurityClassification.SECURITY_REQUIRED);
        int explicitlyPublic = operationCount(loadedOperations,
                ContractSecurityClassification.EXPLICITLY_PUBLIC);
        int optionalAuthentication = operationCount(loadedOperations,
                ContractSecurityClassification.OPTIONAL_AUTHENTICATION);
        int noSecurity = operationCount(loadedOperations,
                ContractSecurityClassification.NO_SECURITY_DECLARED);
        int invalidOrUnresolved = operationCount(loadedOperations,
                ContractSecurityClassification.INVALID_OR_UNRESOLVED_REQUIREMENT);
        // The global list goes through the same resolution as operation lists. An absent or empty
        // global list yields source NONE and the no-security signature.
        EffectiveSecurity currentGlobal = resolveRequirements(
                currentApi != null ? currentApi.getSecurity() : null,
                currentSchemes,
                hasGlobalSecurity(currentApi)
                        ? SecuritySource.GLOBAL_INHERITED
                        : SecuritySource.NONE);
        EffectiveSecurity loadedGlobal = resolveRequirements(
                loadedApi != null ? loadedApi.getSecurity() : null,
                loadedSchemes,
                hasGlobalSecurity(loadedApi)
                        ? SecuritySource.GLOBAL_INHERITED
                        : SecuritySource.NONE);
        // Only signatures are compared, so reordering alternatives, schemes or scopes in the
        // global list is no change. Adding a scope or switching scheme names is a change.
        boolean globalChanged = update && !Objects.equals(currentGlobal.getSignature(), loadedGlobal.getSignature());
        List<SchemeSummary> schemeSummaries = compareSchemes(update, currentSchemes, loadedSchemes, currentOperations, loadedOperations);
        // globalSecurityDefined repeats the hasGlobalSecurity test for loadedApi. The global
        // security returned is the loaded one.
        return new SecurityAnalysis(update, loadedApi != null && loadedApi.getSecurity() != null
                && !loadedApi.getSecurity().isEmpty(), loadedGlobal, globalChanged, currentOperations,
                loadedOperations, operationChanges, schemeSummaries, securityRequired, explicitlyPublic,
                optionalAuthentication, noSecurity, invalidOrUnresolved, becameProtected, becamePublic);
    }

    private int operationCount(
            Map<OperationKey, OperationSecurity> operations,
            ContractSecurityClassification classification) {
        return (int) operations.values().stream()
                .filter(operation -> operation.getEffectiveSecurity()
                        .getClassification() == classification)
                .count();
    }

    /**
     * An empty global list counts as no global security, unlike an empty operation-level list,
     * which means explicitly public.
     */
    private boolean hasGlobalSecurity(OpenAPI api) {
        return api != null && api.getSecurity() != null && !api.getSecurity().isEmpty();
    }

    /**
     * Builds one entry per non-null operation, keyed by path and HTTP method name. A null path
     * item or operation is skipped.
     */
    private Map<OperationKey, OperationSecurity> operations(OpenAPI api,
            Map<String, SecurityScheme> schemeMap) {
        Map<OperationKey, OperationSecurity> result = new LinkedHashMap<>();
        if (api == null || api.getPaths() == null) return result;
        // Keys are collected and sorted before resolving, so the LinkedHashMap result iterates in
        // OperationKey order whatever the order of the paths map.
        List<OperationKey> keys = new ArrayList<>();
        Map<OperationKey, Operation> indexed = new HashMap<>();
        for (Map.Entry<String, PathItem> path : api.getPaths().entrySet()) {
            if (path.getValue() == null) continue;
            path.getValue().readOperationsMap().forEach((method, operation) -> {
                if (operation == null) return;
                OperationKey key = new OperationKey(path.getKey(), method.name());
                keys.add(key);
                indexed.put(key, operation);
            });
        }
        Collections.sort(keys);
        for (OperationKey key : keys) {
            Operation operation = indexed.get(key);
            List<SecurityRequirement> requirements;
            SecuritySource source;
            // A present operation-level list always wins, even when empty. security: [] on an
            // operation overrides any global requirement and makes it explicitly public.
            if (operation.getSecurity() != null) {
                requirements = operation.getSecurity();
                source = requirements.isEmpty()
                        ? SecuritySource.EXPLICITLY_PUBLIC
                        : SecuritySource.OPERATION_LEVEL;
            } else if (api.getSecurity() != null && !api.getSecurity().isEmpty()) {
                // Only a non-empty global list is inherited. Otherwise the operation has no
                // declared security and resolves to NO_SECURITY_DECLARED.
                requirements = api.getSecurity();
                source = SecuritySource.GLOBAL_INHERITED;
            } else {
                requirements = List.of();
                source = SecuritySource.NONE;
            }
            result.put(key, new OperationSecurity(key, safe(operation.getOperationId()),
                    resolveRequirements(requirements, schemeMap, source)));
        }
        return result;
    }

    /**
     * Walks the union of keys, taking before from current and after from loaded. In an update, a
     * key found only in loaded is NEW_OPERATION, one found only in current is REMOVED_OPERATION,
     * and one found in both is decided by compareEffective.
     */
    private Map<OperationKey, OperationSecurityChange> compareOperations(boolean update,
            Map<OperationKey, OperationSecurity> current, Map<OperationKey, OperationSecurity> loaded) {
        Map<OperationKey, OperationSecurityChange> result = new HashMap<>();
        Set<OperationKey> keys = new HashSet<>(current.keySet());
        keys.addAll(loaded.keySet());
        for (OperationKey key : keys) {
            OperationSecurity before = current.get(key);
            OperationSecurity after = loaded.get(key);
            if (!update) { result.put(key, OperationSecurityChange.INITIAL); continue; }
            if (before == null) { result.put(key, OperationSecurityChange.NEW_OPERATION); continue; }
            if (after == null) { result.put(key, OperationSecurityChange.REMOVED_OPERATION); continue; }
            result.put(key, compareEffective(before.getEffectiveSecurity(), after.getEffectiveSecurity()));
        }
        return result;
    }

    /**
     * The order of the checks matters: equal signatures, then a public/protected flip, then a
     * scope-only change. Before {oauth:[read]} and after {oauth:[read, write]} share names {oauth}
     * but differ in scopes, giving SCOPE_CHANGED. Before no-security and after explicit-public are
     * both public, with equal empty names and scopes, so they fall through to SCHEME_CHANGED.
     */
    private OperationSecurityChange compareEffective(EffectiveSecurity before, EffectiveSecurity after) {
        if (Objects.equals(before.getSignature(), after.getSignature())) return OperationSecurityChange.NO_CHANGE;
        if (before.isPublic() && !after.isPublic()) return OperationSecurityChange.NEWLY_PROTECTED;
        if (!before.isPublic() && after.isPublic()) return OperationSecurityChange.BECAME_PUBLIC;
        if (Objects.equals(before.getSchemeNames(), after.getSchemeNames())
                && !Objects.equals(before.getScopes(), after.getScopes())) {
            return OperationSecurityChange.SCOPE_CHANGED;
        }
        return OperationSecurityChange.SCHEME_CHANGED;
    }

    /**
     * Scheme names are visited in sorted order, and an initial load uses only loaded names. For
     * each name, usages() scans every operation of both contracts, so the work grows with schemes
     * times operations.
     */
    private List<SchemeSummary> compareSchemes(boolean update,
            Map<String, SecurityScheme> currentSchemes, Map<String, SecurityScheme> loadedSchemes,
            Map<OperationKey, OperationSecurity> currentOperations,
            Map<OperationKey, OperationSecurity> loadedOperations) {
        Set<String> names = new TreeSet<>(loadedSchemes.keySet());
        if (update) names.addAll(currentSchemes.keySet());
        List<SchemeSummary> result = new ArrayList<>();
        for (String name : names) {
            SecurityScheme currentDefinition = currentSchemes.get(name);
            SecurityScheme loadedDefinition = loadedSchemes.get(name);
            Map<OperationKey, UsageSnapshot> currentUsages = usages(name, currentOperations);
            Map<OperationKey, UsageSnapshot> loadedUsages = usages(name, loadedOperations);
            // A definition change is only looked for when both contracts define the scheme.
            // Otherwise NEW or REMOVED is chosen first.
            boolean definitionChanged = currentDefinition != null && loadedDefinition != null
                    && !Objects.equals(definitionSignature(currentDefinition), definitionSignature(loadedDefinition));
            // UsageSnapshot is a record, so map equality compares operation keys, source and
            // sorted scopes. Moving a usage from global inheritance to an identical
            // operation-level requirement therefore counts as a usage change.
            boolean usageChanged = !Objects.equals(currentUsages, loadedUsages);
            SchemeChange change;
            if (!update) change = SchemeChange.INITIAL;
            else if (currentDefinition == null) change = SchemeChange.NEW;
            else if (loadedDefinition == null) change = SchemeChange.REMOVED;
            else if (definitionChanged && usageChanged) change = SchemeChange.DEFINITION_AND_USAGE_CHANGED;
            else if (definitionChanged) change = SchemeChange.DEFINITION_CHANGED;
            else if (usageChanged) change = SchemeChange.USAGE_CHANGED;
            else change = SchemeChange.NO_CHANGE;
            // The usage counts are the number of operations that reference the scheme in each
            // contract. changedFields stays empty unless both definitions exist.
            result.add(new SchemeSummary(name, currentDefinition, loadedDefinition,
                    currentUsages.size(), loadedUsages.size(), change,
                    changedFields(currentDefinition, loadedDefinition),
                    mergeUsages(update, name, currentOperations, loadedOperations, currentUsages, loadedUsages)));
        }
        return result;
    }

    /**
     * Gives a per-operation verdict for one scheme over the same key rule as compareSchemes:
     * loaded usages on an initial load, the union in an update. Keys come from the TreeSet in
     * OperationKey order.
     */
    private List<SchemeUsage> mergeUsages(boolean update, String schemeName,
            Map<OperationKey, OperationSecurity> currentOperations,
            Map<OperationKey, OperationSecurity> loadedOperations,
            Map<OperationKey, UsageSnapshot> currentUsages,
            Map<OperationKey, UsageSnapshot> loadedUsages) {
        Set<OperationKey> keys = new TreeSet<>(loadedUsages.keySet());
        if (update) keys.addAll(currentUsages.keySet());
        List<SchemeUsage> result = new ArrayList<>();
        for (OperationKey key : keys) {
            UsageSnapshot before = currentUsages.get(key);
            UsageSnapshot after = loadedUsages.get(key);
            OperationSecurityChange change;
            UsageSnapshot displayed;
            OperationSecurity operation;
            if (!update) {
                change = OperationSecurityChange.INITIAL;
                displayed = after;
                operation = loadedOperations.get(key);
            } else if (before == null && after != null) {
                change = currentOperations.containsKey(key)
                        ? OperationSecurityChange.NEWLY_PROTECTED
                        : OperationSecurityChange.NEW_OPERATION;
                displayed = after;
                operation = loadedOperations.get(key);
            } else if (before != null && after == null) {
                OperationSecurity loadedOperation = loadedOperations.get(key);
                change = loadedOperation != null && loadedOperation.getEffectiveSecurity().isPublic()
                        ? OperationSecurityChange.BECAME_PUBLIC
                        : OperationSecurityChange.SCHEME_CHANGED;
                if (loadedOperation == null) change = OperationSecurityChange.REMOVED_OPERATION;
                displayed = before;
                operation = currentOperations.get(key);
            } else if (!Objects.equals(before.scopes(), after.scopes())) {
                change = OperationSecurityChange.SCOPE_CHANGED;
                displayed = after;
                operation = loadedOperations.get(key);
            } else if (before.source() != after.source()) {
                change = OperationSecurityChange.SCHEME_CHANGED;
                displayed = after;
                operation = loadedOperations.get(key);
            } else {
                change = OperationSecurityChange.NO_CHANGE;
                displayed = after;
                operation = loadedOperations.get(key);
            }
            // operationId falls back to an empty string when the chosen contract lacks the
            // operation.
            result.add(new SchemeUsage(key, operation != null ? operation.getOperationId() : "",
                    displayed.source(), displayed.scopes(), change));
        }
        return result;
    }

    /**
     * Maps each operation that references schemeName in any alternative to its source and to the
     * distinct, sorted scopes requested across those alternatives. For example,
     * [{oauth:[write]},{oauth:[read, write]}] yields [read, write]. Operations that never
     * reference the scheme are left out, so an empty map means unused.
     */
    private Map<OperationKey, UsageSnapshot> usages(String schemeName,
            Map<OperationKey, OperationSecurity> operations) {
        Map<OperationKey, UsageSnapshot> result = new HashMap<>();
        for (OperationSecurity operation : operations.values()) {
            List<String> scopes = new ArrayList<>();
            boolean used = false;
            for (SecurityAlternative alternative : operation.getEffectiveSecurity().getAlternatives()) {
                for (SchemeReference scheme : alternative.getSchemes()) {
                    if (schemeName.equals(scheme.getName())) {
                        used = true;
                        scopes.addAll(scheme.getScopes());
                    }
                }
            }
            if (used) {
                scopes = scopes.stream().distinct().sorted().toList();
                result.put(operation.getKey(), new UsageSnapshot(operation.getEffectiveSecurity().getSource(), scopes));
            }
        }
        return result;
    }

    /**
     * Turns a requirement list into alternatives and chooses one classification. A null or empty
     * list is explicitly public only when the source is EXPLICITLY_PUBLIC; any other source gives
     * NO_SECURITY_DECLARED. Both cases have no alternatives and category PUBLIC.
     */
    private EffectiveSecurity resolveRequirements(List<SecurityRequirement> requirements,
            Map<String, SecurityScheme> schemeMap, SecuritySource source) {
        if (requirements == null || requirements.isEmpty()) {
            ContractSecurityClassification classification = source == SecuritySource.EXPLICITLY_PUBLIC
                    ? ContractSecurityClassification.EXPLICITLY_PUBLIC
                    : ContractSecurityClassification.NO_SECURITY_DECLARED;
            String displayText = classification == ContractSecurityClassification.EXPLICITLY_PUBLIC
                    ? "Public"
                    : "No security declared";
            String signature = classification == ContractSecurityClassification.EXPLICITLY_PUBLIC
                    ? "explicit-public"
                    : "no-security";
            return new EffectiveSecurity(
                    source,
                    List.of(),
                    classification,
                    SecurityCategory.PUBLIC,
                    displayText,
                    signature);
        }
        List<SecurityAlternative> alternatives = new ArrayList<>();
        boolean invalidOrUnresolved = false;
        // Each requirement object becomes one alternative. Its scheme names are sorted, with null
        // compared as an empty string, so reference order does not depend on the requirement map's
        // order.
        for (SecurityRequirement requirement : requirements) {
            List<SchemeReference> references = new ArrayList<>();
            if (requirement != null) {
                List<String> names = new ArrayList<>(requirement.keySet());
                names.sort((left, right) -> safe(left).compareTo(safe(right)));
                for (String name : names) {
                    SecurityScheme definition = schemeMap.get(name);
                    List<String> declaredScopes = requirement.get(name);
                    // A reference is resolved only when it has a non-blank name whose definition
                    // exists and has a type. A missing scope list or a null scope also marks the
                    // whole list invalid, even though the reference itself may still be resolved.
                    boolean resolved = name != null && !name.isBlank()
                            && definition != null && definition.getType() != null;
                    if (!resolved
                            || declaredScopes == null
                            || declaredScopes.stream().anyMatch(Objects::isNull)) {
                        invalidOrUnresolved = true;
                    }
                    // Null scopes are dropped and the rest sorted, so [write, read] and [read,
                    // write] give the same signature and usage snapshot.
                    List<String> scopes = declaredScopes != null
                            ? declaredScopes.stream().filter(Objects::nonNull).sorted().toList()
                            : List.of();
                    references.add(new SchemeReference(
                            name, typeLabel(definition), scopes, definition, resolved));
                }
            } else {
                // A null requirement still adds an empty alternative. The invalid flag set here is
                // checked before the optional-authentication test below, so the empty alternative
                // does not make the operation optional.
                invalidOrUnresolved = true;
            }
            alternatives.add(new SecurityAlternative(references));
        }
        // Invalid takes precedence over every other classification: one unresolved name or bad
        // scope list anywhere makes the whole result INVALID_OR_UNRESOLVED_REQUIREMENT, even when
        // another alternative is empty or valid.
        if (invalidOrUnresolved) {
            return new EffectiveSecurity(source, alternatives,
                    ContractSecurityClassification.INVALID_OR_UNRESOLVED_REQUIREMENT,
                    SecurityCategory.UNSUPPORTED,
                    "Invalid / unresolved requirement",
                    signature(alternatives));
        }
        // An empty requirement object among the alternatives, e.g. [{apiKey:[]}, {}], lets callers
        // skip authentication. The result is OPTIONAL_AUTHENTICATION with category PUBLIC.
        if (alternatives.stream().anyMatch(SecurityAlternative::isPublic)) {
            return new EffectiveSecurity(
                    source,
                    alternatives,
                    ContractSecurityClassification.OPTIONAL_AUTHENTICATION,
                    SecurityCategory.PUBLIC,
                    "Optional authentication",
                    signature(alternatives));
        }
        return new EffectiveSecurity(source, alternatives,
                ContractSecurityClassification.SECURITY_REQUIRED, category(alternatives),
                displayText(alternatives), signature(alternatives));
    }

    /**
     * Only one alternative holding one scheme gets a type-based category. Two schemes joined by
     * AND, or two alternatives, both give MULTIPLE_ALTERNATIVES.
     */
    private SecurityCategory category(List<SecurityAlternative> alternatives) {
        if (alternatives.size() == 1 && alternatives.get(0).getSchemes().size() == 1) {
            return category(alternatives.get(0).getSchemes().get(0).getDefinition());
        }
        return SecurityCategory.MULTIPLE_ALTERNATIVES;
    }

    /**
     * oauth2 and openIdConnect map to JWT_OIDC. For http the scheme value is trimmed and
     * lower-cased, so "Bearer" gives JWT_OIDC and " basic" gives BASIC_AUTH. Other http schemes,
     * mutualTLS and a missing definition or type give UNSUPPORTED.
     */
    private static SecurityCategory category(SecurityScheme scheme) {
        if (scheme == null || scheme.getType() == null) return SecurityCategory.UNSUPPORTED;
        if (scheme.getType() == SecurityScheme.Type.OPENIDCONNECT
                || scheme.getType() == SecurityScheme.Type.OAUTH2) return SecurityCategory.JWT_OIDC;
        if (scheme.getType() == SecurityScheme.Type.APIKEY) return SecurityCategory.API_KEY;
        if (scheme.getType() == SecurityScheme.Type.HTTP) {
            String httpScheme = safe(scheme.getScheme()).trim().toLowerCase(Locale.ROOT);
            if ("basic".equals(httpScheme)) return SecurityCategory.BASIC_AUTH;
            if ("bearer".equals(httpScheme)) return SecurityCategory.JWT_OIDC;
        }
        return SecurityCategory.UNSUPPORTED;
    }

    /**
     * Schemes in one alternative are joined with " + " and alternatives with " OR ". Scopes are
     * appended after " · " only when an alternative holds a single scheme. The full text is kept
     * only for at most two alternatives and 58 characters: three alternatives always give "3
     * alternatives", and two alternatives rendering to 70 characters give "2 alternatives".
     */
    private String displayText(List<SecurityAlternative> alternatives) {
        List<String> parts = new ArrayList<>();
        for (SecurityAlternative alternative : alternatives) {
            List<String> schemes = new ArrayList<>();
            for (SchemeReference scheme : alternative.getSchemes()) {
                String text = scheme.getTypeLabel();
                if (alternative.getSchemes().size() == 1 && !scheme.getScopes().isEmpty()) {
                    text = text + " · " + String.join(", ", scheme.getScopes());
                }
                schemes.add(text);
            }
            parts.add(String.join(" + ", schemes));
        }
        String full = String.join(" OR ", parts);
        if (alternatives.size() <= 2 && full.length() <= 58) return full;
        return alternatives.size() + " alternatives";
    }

    /**
     * Each scheme becomes name, type label and "|"-joined scopes separated by colons. Schemes
     * within an alternative, then the alternatives, are sorted so contract order does not matter.
     * For example, scheme a with label L and scopes [x, y] contributes "a:L:x|y".
     */
    private String signature(List<SecurityAlternative> alternatives) {
        List<String> alternativeSignatures = new ArrayList<>();
        for (SecurityAlternative alternative : alternatives) {
            List<String> schemes = new ArrayList<>();
            for (SchemeReference scheme : alternative.getSchemes()) {
                schemes.add(scheme.getName() + ":" + scheme.getTypeLabel()
                        + ":" + String.join("|", scheme.getScopes()));
            }
            Collections.sort(schemes);
            alternativeSignatures.add(String.join("+", schemes));
        }
        Collections.sort(alternativeSignatures);
        return String.join(" OR ", alternativeSignatures);
    }

    /**
     * Missing components or a missing securitySchemes map give an empty immutable map, so every
     * lookup of a name fails to resolve.
     */
    private static Map<String, SecurityScheme> schemes(OpenAPI api) {
        return api != null && api.getComponents() != null
                && api.getComponents().getSecuritySchemes() != null
                ? api.getComponents().getSecuritySchemes() : Map.of();
    }

    /**
     * Static so the SchemeSummary constructor can use it. The label text comes from
     * OpenApiSecuritySchemeTypeLabelProvider.
     */
    private static String typeLabel(SecurityScheme scheme) {
        return OpenApiSecuritySchemeTypeLabelProvider.getLabel(scheme);
    }

    /**
     * Short technical description of a scheme's OpenAPI definition, e.g.
     * {@code http/bearer, bearerFormat: JWT}, {@code header: x-api-key}.
     */
    public static String describeScheme(SecurityScheme scheme) {
        // Also reached for references to unknown names, because callers then pass the null
        // definition from the scheme map.
        if (scheme == null || scheme.getType() == null) {
            return "Scheme is not defined in components.securitySchemes";
        }
        if (scheme.getType() == SecurityScheme.Type.HTTP) {
            // A missing or blank http scheme shows as an em dash, giving "http/—". A blank
            // bearerFormat is left out.
            String value = "http/" + valueOrDash(scheme.getScheme());
            return scheme.getBearerFormat() != null && !scheme.getBearerFormat().isBlank()
                    ? value + ", bearerFormat: " + scheme.getBearerFormat() : value;
        }
        if (scheme.getType() == SecurityScheme.Type.OPENIDCONNECT) {
            return "openIdConnectUrl: " + valueOrDash(scheme.getOpenIdConnectUrl());
        }
        if (scheme.getType() == SecurityScheme.Type.OAUTH2) return oauthDetails(scheme.getFlows());
        if (scheme.getType() == SecurityScheme.Type.APIKEY) {
            // The apiKey location is the enum constant name lower-cased, or the word "location"
            // when unset. The name falls back to an em dash.
            String location = scheme.getIn() != null ? scheme.getIn().name().toLowerCase(Locale.ROOT) : "location";
            return location + ": " + valueOrDash(scheme.getName());
        }
        if (scheme.getType() == SecurityScheme.Type.MUTUALTLS) return "type: mutualTLS";
        return "type: " + scheme.getType().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Lists the set flows in a fixed order, joined by "; ". A null flows object, or no flow set,
     * gives "oauth2 flows: —". changedFields compares this text, so only flow presence and
     * tokenUrl are visible there.
     */
    private static String oauthDetails(OAuthFlows flows) {
        if (flows == null) return "oauth2 flows: —";
        List<String> result = new ArrayList<>();
        addFlow(result, "authorizationCode", flows.getAuthorizationCode());
        addFlow(result, "clientCredentials", flows.getClientCredentials());
        addFlow(result, "implicit", flows.getImplicit());
        addFlow(result, "password", flows.getPassword());
        return result.isEmpty() ? "oauth2 flows: —" : String.join("; ", result);
    }

    /**
     * Skips absent flows. tokenUrl is appended only when non-blank, so authorizationUrl,
     * refreshUrl and scopes never appear in this text.
     */
    private static void addFlow(List<String> target, String name, OAuthFlow flow) {
        if (flow == null) return;
        String detail = "flow: " + name;
        if (flow.getTokenUrl() != null && !flow.getTokenUrl().isBlank()) {
            detail += ", tokenUrl: " + flow.getTokenUrl();
        }
        target.add(detail);
    }

    /**
     * Pipe-joined form of every definition field checked for changes, including description, $ref
     * and extensions. An edited description alone therefore marks the definition as changed. A
     * null scheme gives an empty string.
     */
    private String definitionSignature(SecurityScheme scheme) {
        if (scheme == null) return "";
        return String.join("|", Objects.toString(scheme.getType(), ""), safe(scheme.getName()),
                Objects.toString(scheme.getIn(), ""), safe(scheme.getScheme()), safe(scheme.getBearerFormat()),
                safe(scheme.getOpenIdConnectUrl()), safe(scheme.getDescription()), safe(scheme.get$ref()),
                flowSignature(scheme.getFlows()), Objects.toString(scheme.getExtensions(), ""));
    }

    /**
     * Joins each flow's signature in a fixed order plus the extensions. An absent flow contributes
     * an empty segment, so the remaining segments keep their positions.
     */
    private String flowSignature(OAuthFlows flows) {
        if (flows == null) return "";
        return String.join("|", flowSignature(flows.getAuthorizationCode()),
                flowSignature(flows.getClientCredentials()), flowSignature(flows.getImplicit()),
                flowSignature(flows.getPassword()), Objects.toString(flows.getExtensions(), ""));
    }

    /**
     * The scopes map and extensions are rendered through Objects.toString, which gives an empty
     * segment when either is null.
     */
    private String flowSignature(OAuthFlow flow) {
        if (flow == null) return "";
        return String.join("|", safe(flow.getAuthorizationUrl()), safe(flow.getTokenUrl()),
                safe(flow.getRefreshUrl()), Objects.toString(flow.getScopes(), ""),
                Objects.toString(flow.getExtensions(), ""));
    }

    /**
     * Lists the named fields that differ. When none of them differ but the full signature does,
     * for example only description, $ref, extensions or flow scopes changed, the single entry
     * "definition" is reported. Returns an empty list when either side is missing.
     */
    private List<String> changedFields(SecurityScheme current, SecurityScheme loaded) {
        if (current == null || loaded == null) return List.of();
        List<String> result = new ArrayList<>();
        addChanged(result, "type", current.getType(), loaded.getType());
        addChanged(result, "scheme", current.getScheme(), loaded.getScheme());
        addChanged(result, "bearerFormat", current.getBearerFormat(), loaded.getBearerFormat());
        addChanged(result, "openIdConnectUrl", current.getOpenIdConnectUrl(), loaded.getOpenIdConnectUrl());
        addChanged(result, "name", current.getName(), loaded.getName());
        addChanged(result, "in", current.getIn(), loaded.getIn());
        addChanged(result, "OAuth flows", oauthDetails(current.getFlows()), oauthDetails(loaded.getFlows()));
        if (result.isEmpty() && !Objects.equals(definitionSignature(current), definitionSignature(loaded))) {
            result.add("definition");
        }
        return result;
    }

    /**
     * Uses Objects.equals, so null against null is unchanged and null against a value is a change.
     */
    private void addChanged(List<String> result, String field, Object current, Object loaded) {
        if (!Objects.equals(current, loaded)) result.add(field);
    }

    /**
     * Blank counts as missing, so whitespace-only values also show an em dash.
     */
    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Maps null to an empty string so values can be concatenated, compared and sorted without null
     * checks.
     */
    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Value compared with equals in compareSchemes and mergeUsages. The compact constructor copies
     * scopes into an immutable list, so a stored snapshot cannot change afterwards.
     */
    private record UsageSnapshot(SecuritySource source, List<String> scopes) {
        private UsageSnapshot { scopes = List.copyOf(scopes); }
    }
}
