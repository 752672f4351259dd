package org.talend.apifirst.core.mapping;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Serializable container for the response mapping of one REST component.
 *
 * <p>The current format version models scalar output columns as composed expressions over the
 * incoming row, and object/array columns as direct mappings. The legacy model (explicit
 * transformation + {@code ${SRC}} placeholder) is migrated by
 * {@link LegacyResponseMappingMigrator}.</p>
 */
public class ResponseMapping {

    /** Current persisted format version written by this model. */
    public static final int CURRENT_FORMAT_VERSION = 2;

    /** A scalar source promoted to a connector-bound composed expression. */
    public static final String MAPPING_MODE_SCALAR_EXPRESSION = "SCALAR_EXPRESSION";

    /** A direct object/array source mapped without scalar expression compilation. */
    public static final String MAPPING_MODE_DIRECT_COMPLEX = "DIRECT_COMPLEX";

    /**
     * One shared mapper. Unknown properties are ignored, so JSON carrying fields this class does
     * not model still parses. findAndRegisterModules registers the Jackson modules found on the
     * classpath.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Any value other than CURRENT_FORMAT_VERSION, including null, marks a legacy mapping. */
    private Integer formatVersion;
    /**
     * Null when the JSON has no "mappings" field. Callers such as the migrator check for this.
     */
    private List<MappingRow> mappings;
    private Map<String, String> pathToJavaClasses;

    public Integer getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(Integer formatVersion) {
        this.formatVersion = formatVersion;
    }

    public List<MappingRow> getMappings() {
        return mappings;
    }

    public void setMappings(List<MappingRow> mappings) {
        this.mappings = mappings;
    }

    public Map<String, String> getPathToJavaClasses() {
        return pathToJavaClasses;
    }

    public void setPathToJavaClasses(Map<String, String> pathToJavaClasses) {
        this.pathToJavaClasses = pathToJavaClasses;
    }

    /**
     * Properties come from the bean getters. legacyTransformation has none, so it is never
     * written. Failures surface as unchecked IllegalStateException.
     */
    public String toJson() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize ResponseMapping", e);
        }
    }

    /**
     * Parse and I/O errors are rethrown as IllegalStateException. A JSON without formatVersion
     * leaves it null, which marks the mapping as legacy.
     */
    public static ResponseMapping fromJson(String json) {
        try {
            return OBJECT_MAPPER.readValue(json, ResponseMapping.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to deserialize ResponseMapping", e);
        }
    }

    /**
     * One response field mapped from an incoming column.
     */
    public static class MappingRow {
        private String sourceColumn;
        private String sourceTalendType;
        private String sourceJavaType;
        private String mappedTargetPath;
        private String targetJavaType;
        /**
         * Set by the migrator to MAPPING_MODE_SCALAR_EXPRESSION or MAPPING_MODE_DIRECT_COMPLEX.
         */
        private String mappingMode;
        /** Composed expression fragment. */
        private String expression;
        /** Legacy explicit transformation, captured only so it can be migrated. */
        private String legacyTransformation;
        /**
         * Jackson names these "nullable" and "required", from isNullable/setNullable and
         * isRequired/setRequired, so both round-trip.
         */
        private boolean isNullable;
        private boolean isRequired;

        public String getSourceColumn() {
            return sourceColumn;
        }

        public void setSourceColumn(String sourceColumn) {
            this.sourceColumn = sourceColumn;
        }

        public String getSourceTalendType() {
            return sourceTalendType;
        }

        public void setSourceTalendType(String sourceTalendType) {
            this.sourceTalendType = sourceTalendType;
        }

        public String getSourceJavaType() {
            return sourceJavaType;
        }

        public void setSourceJavaType(String sourceJavaType) {
            this.sourceJavaType = sourceJavaType;
        }

        public String getMappedTargetPath() {
            return mappedTargetPath;
        }

        public void setMappedTargetPath(String mappedTargetPath) {
            this.mappedTargetPath = mappedTargetPath;
        }

        public String getTargetJavaType() {
            return targetJavaType;
        }

        public void setTargetJavaType(String targetJavaType) {
            this.targetJavaType = targetJavaType;
        }

        public String getMappingMode() {
            return mappingMode;
        }

        public void setMappingMode(String mappingMode) {
            this.mappingMode = mappingMode;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        /**
         * Bridges the legacy {@code transformation} JSON field so legacy mappings
         * parse; the field only exists to be migrated.
         */
        @JsonSetter("transformation")
        public void setLegacyTransformation(String legacyTransformation) {
            // Read from the JSON "transformation" field. Since it is never written back, a
            // migrated mapping that is saved and reloaded has it null.
            this.legacyTransformation = legacyTransformation;
        }

        /** Intentionally not a bean getter, so the legacy field is not written back. */
        public String legacyTransformation() {
            return legacyTransformation;
        }

        public boolean isNullable() {
            return isNullable;
        }

        public void setNullable(boolean nullable) {
            isNullable = nullable;
        }

        public boolean isRequired() {
            return isRequired;
        }

        public void setRequired(boolean required) {
            isRequired = required;
        }
    }
}
