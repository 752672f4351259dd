/*
 * Identifies one contract snapshot as an immutable value assembled through Builder. Every field is
 * trimmed and blank text becomes null in the constructor, so " api " and "api" give equal keys.
 * build rejects a key unless a repository id, definition path, api id or component name is
 * present. Source type and repository version alone do not count. equals and hashCode cover all
 * six normalized fields, making the key usable in hash-based caches. file serves callers that only
 * know a path.
 */
package org.talend.apifirst.core.contract;

import java.util.Objects;

/**
 * Identity for one contract snapshot. Blank fields are normalized to {@code null}.
 */
public final class ContractCacheKey {
    private final String sourceType;
    private final String repositoryId;
    private final String repositoryVersion;
    private final String apiId;
    private final String definitionPath;
    private final String componentName;

    private ContractCacheKey(Builder builder) {
        this.sourceType = normalize(builder.sourceType);
        this.repositoryId = normalize(builder.repositoryId);
        this.repositoryVersion = normalize(builder.repositoryVersion);
        this.apiId = normalize(builder.apiId);
        this.definitionPath = normalize(builder.definitionPath);
        this.componentName = normalize(builder.componentName);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Key for callers that only have an OpenAPI file path or URI. */
    public static ContractCacheKey file(String definitionPath) {
        // Every null or blank path normalizes to null and then gets the same fixed component name,
        // so file(null) and file("  ") produce equal keys and share one cache entry.
        String normalized = normalize(definitionPath);
        ContractCacheKey.Builder builder = builder().definitionPath(normalized);
        if (normalized == null) {
            // Placeholder so a key without a path still has an identity.
            builder.componentName("<empty-file-key>");
        }
        return builder.build();
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getRepositoryVersion() {
        return repositoryVersion;
    }

    public String getApiId() {
        return apiId;
    }

    public String getDefinitionPath() {
        return definitionPath;
    }

    public String getComponentName() {
        return componentName;
    }

    /** True when a repository identity is present in this key. */
    public boolean hasRepositoryIdentity() {
        return repositoryId != null;
    }

    /** True when a definition path is present in this key. */
    public boolean hasDefinitionPath() {
        return definitionPath != null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // All six fields take part, including null ones, so a key that sets only apiId differs
        // from one that also sets a source type.
        if (!(obj instanceof ContractCacheKey other)) return false;
        return Objects.equals(sourceType, other.sourceType)
                && Objects.equals(repositoryId, other.repositoryId)
                && Objects.equals(repositoryVersion, other.repositoryVersion)
                && Objects.equals(apiId, other.apiId)
                && Objects.equals(definitionPath, other.definitionPath)
                && Objects.equals(componentName, other.componentName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceType, repositoryId, repositoryVersion, apiId, definitionPath, componentName);
    }

    @Override
    public String toString() {
        return "ContractCacheKey{" +
                "sourceType='" + sourceType + '\'' +
                ", repositoryId='" + repositoryId + '\'' +
                ", repositoryVersion='" + repositoryVersion + '\'' +
                ", apiId='" + apiId + '\'' +
                ", definitionPath='" + definitionPath + '\'' +
                ", componentName='" + componentName + '\'' +
                '}';
    }

    /**
     * Trims surrounding whitespace, so " a.yaml " becomes "a.yaml"; whitespace-only text becomes
     * null.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Holds raw values without trimming; normalization happens only when build creates the key.
     * Each build reads the builder's current values, so one builder can produce several keys.
     */
    public static final class Builder {
        private String sourceType;
        private String repositoryId;
        private String repositoryVersion;
        private String apiId;
        private String definitionPath;
        private String componentName;

        private Builder() {
        }

        public Builder sourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder repositoryId(String repositoryId) {
            this.repositoryId = repositoryId;
            return this;
        }

        public Builder repositoryVersion(String repositoryVersion) {
            this.repositoryVersion = repositoryVersion;
            return this;
        }

        public Builder apiId(String apiId) {
            this.apiId = apiId;
            return this;
        }

        public Builder definitionPath(String definitionPath) {
            this.definitionPath = definitionPath;
            return this;
        }

        public Builder componentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public ContractCacheKey build() {
            ContractCacheKey key = new ContractCacheKey(this);
            // The identity check runs on the normalized key, so an apiId of "  " counts as absent.
            // For example, a builder given only sourceType "git" and repositoryVersion "1" throws.
            if (!key.hasRepositoryIdentity()
                    && !key.hasDefinitionPath()
                    && key.getApiId() == null
                    && key.getComponentName() == null) {
                throw new IllegalArgumentException("Contract cache key has no identity");
            }
            return key;
        }
    }
}
