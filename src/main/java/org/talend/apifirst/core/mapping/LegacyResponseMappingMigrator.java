package org.talend.apifirst.core.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.apifirst.core.mapping.ResponseMapping.MappingRow;

/**
 * Stateless, deterministic migration of a persisted {@link ResponseMapping} saved in the
 * explicit-transformation model to the composed-expression model
 * ({@link ResponseMapping#CURRENT_FORMAT_VERSION}).
 *
 * <p>Rows that cannot be migrated safely are dropped, and reported as review notes instead of
 * being migrated with a guessed type.</p>
 */
public final class LegacyResponseMappingMigrator {

    /** The old explicit-transformation placeholder for the source column. */
    private static final String SOURCE_PLACEHOLDER = "${SRC}";

    /**
     * Result of the migration: the rewritten mapping plus the human-readable notes the caller
     * should surface to the user.
     */
    public static final class Result {
        private final ResponseMapping mapping;
        private final List<String> reviewNotes;

        Result(ResponseMapping mapping, List<String> reviewNotes) {
            this.mapping = mapping;
            this.reviewNotes = Collections.unmodifiableList(reviewNotes);
        }

        public ResponseMapping getMapping() {
            return mapping;
        }

        public List<String> getReviewNotes() {
            return reviewNotes;
        }
    }

    private LegacyResponseMappingMigrator() {
        // static migration utility
    }

    /** True if the mapping was not written in the current format version and has rows. */
    public static boolean isLegacy(ResponseMapping mapping) {
        // A mapping that is null or has no rows is never legacy, whatever its version, because
        // there is nothing to migrate.
        return mapping != null
                && !Integer.valueOf(ResponseMapping.CURRENT_FORMAT_VERSION).equals(mapping.getFormatVersion())
                && mapping.getMappings() != null
                && !mapping.getMappings().isEmpty();
    }

    /**
     * Rewrites every legacy row to the composed-expression model.
     *
     * @param legacy the persisted mapping
     * @param incomingRowName the connector that feeds the component, used to scope migrated
     *                        expressions (e.g. {@code in_main})
     */
    public static Result migrate(ResponseMapping legacy, String incomingRowName) {
        // legacy must not be null. Kept rows stay in their original order, and dropped rows simply
        // disappear. pathToJavaClasses is carried over as is.
        List<MappingRow> rows = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        if (legacy.getMappings() != null) {
            for (MappingRow row : legacy.getMappings()) {
                MappingRow migrated = migrateRow(row, incomingRowName, notes);
                if (migrated != null) {
                    rows.add(migrated);
                }
            }
        }
        ResponseMapping migrated = new ResponseMapping();
        // The current version is stamped even when every row was dropped, so the result no longer
        // counts as legacy.
        migrated.setFormatVersion(ResponseMapping.CURRENT_FORMAT_VERSION);
        migrated.setPathToJavaClasses(legacy.getPathToJavaClasses());
        migrated.setMappings(rows);
        return new Result(migrated, notes);
    }

    private static MappingRow migrateRow(MappingRow row, String incomingRowName, List<String> notes) {
        // Rows without a target path or a source column are dropped without a note.
        if (row == null || isBlank(row.getMappedTargetPath()) || isBlank(row.getSourceColumn())) {
            return null;
        }
        String path = row.getMappedTargetPath().trim();
        String column = row.getSourceColumn().trim();
        String transformation = customTransformation(row);

        MappingRow migrated = new MappingRow();
        // The untrimmed path is stored. The trimmed one is used only in notes and the column
        // reference.
        migrated.setMappedTargetPath(row.getMappedTargetPath());
        migrated.setTargetJavaType(row.getTargetJavaType());
        migrated.setRequired(row.isRequired());
        migrated.setNullable(row.isNullable());

        // An untyped row is dropped with a note rather than migrated under a guessed type.
        if (isBlank(row.getTargetJavaType())) {
            notes.add(path + ": the field type is unknown, map this field again.");
            return null;
        }

        if (!ResponseTypeCompatibility.isScalarJavaType(row.getTargetJavaType())) {
            // A non-scalar target keeps a direct column mapping. Any custom transformation is
            // lost, and a note says so.
            migrated.setMappingMode(ResponseMapping.MAPPING_MODE_DIRECT_COMPLEX);
            migrated.setSourceColumn(column);
            migrated.setSourceTalendType(row.getSourceTalendType());
            migrated.setSourceJavaType(row.getSourceJavaType());
            if (transformation != null) {
                notes.add(path + ": the transformation \"" + transformation
                        + "\" is not supported for object and array fields and was dropped.");
            }
            return migrated;
        }

        // A scalar expression must be scoped to a connector. Without an incoming row name, the row
        // is dropped.
        if (isBlank(incomingRowName)) {
            notes.add(path + ": cannot be migrated because the component has no incoming row.");
            return null;
        }
        // e.g. "in_main" and "amount" → "in_main.amount".
        String columnReference = incomingRowName + "." + column;

        migrated.setMappingMode(ResponseMapping.MAPPING_MODE_SCALAR_EXPRESSION);
        if (transformation == null) {
            // The default transformation becomes a plain reference. A type mismatch only adds a
            // note; the row is still kept.
            migrated.setExpression(columnReference);
            if (!ResponseTypeCompatibility.canConvert(row.getSourceJavaType(), row.getTargetJavaType())) {
                notes.add(path + ": column " + column + " (" + simpleName(row.getSourceJavaType())
                        + ") cannot be used as " + simpleName(row.getTargetJavaType())
                        + " without an explicit conversion; add one to the expression.");
            }
        } else {
            // Every ${SRC} is replaced, e.g. "${SRC}.trim()" → "in_main.name.trim()". Text without
            // the placeholder is kept verbatim. Every custom transformation adds a review note.
            String expression = transformation.contains(SOURCE_PLACEHOLDER)
                    ? transformation.replace(SOURCE_PLACEHOLDER, columnReference)
                    : transformation;
            migrated.setExpression(expression);
            notes.add(path + ": the transformation was migrated to the expression \"" + expression
                    + "\". Review it: expressions are now compiled as strict Java.");
        }
        return migrated;
    }

    /** The user-authored transformation of the legacy model, or null when it was the default. */
    private static String customTransformation(MappingRow row) {
        String transformation = row.legacyTransformation();
        // A bare "${SRC}", after trimming, is the default, so it counts as no transformation.
        if (isBlank(transformation) || SOURCE_PLACEHOLDER.equals(transformation.trim())) {
            return null;
        }
        return transformation.trim();
    }

    private static String simpleName(String javaType) {
        if (isBlank(javaType)) {
            return "unknown type";
        }
        // "java.lang.Long" → "Long". A name without a dot is returned whole.
        return javaType.substring(javaType.lastIndexOf('.') + 1);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
