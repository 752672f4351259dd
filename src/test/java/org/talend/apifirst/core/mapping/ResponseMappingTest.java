/*
 * Checks ResponseMapping's JSON form and the migration of legacy mappings, whose transformation
 * used a ${SRC} placeholder, to the current form built on Java expressions. The LEGACY fixture has
 * one row for each migration case plus an unknown top-level field. Each test reads it afresh.
 */
package org.talend.apifirst.core.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.apifirst.core.mapping.ResponseMapping.MappingRow;

class ResponseMappingTest {

    /**
     * The rows cover a Long column into an int, a trim transformation, a whitespace-only
     * transformation, a transformation on a List, a row with no types, and a row with a blank
     * target path.
     */
    private static final String LEGACY = """
            {"mappings": [
              {"mappedTargetPath": "$.amount", "sourceColumn": "amount", "sourceJavaType": "java.lang.Long", "targetJavaType": "int", "required": true},
              {"mappedTargetPath": "$.name", "sourceColumn": "name", "targetJavaType": "String", "transformation": "${SRC}.trim()"},
              {"mappedTargetPath": "$.count", "sourceColumn": "count", "sourceJavaType": "Integer", "targetJavaType": "Long", "transformation": " ${SRC} "},
              {"mappedTargetPath": "$.items", "sourceColumn": "items", "targetJavaType": "java.util.List", "transformation": "${SRC}.subList(0, 1)"},
              {"mappedTargetPath": "$.note", "sourceColumn": "note"},
              {"mappedTargetPath": " ", "sourceColumn": "lost"}
            ], "pathToJavaClasses": {"$": "org.example.Order"}, "unknownField": 1}
            """;

    @Test
    void mappingRoundTripsThroughJsonReadingTheLegacyTransformation() {
        // Reading accepts the unknown top-level field, and the fixture sets no format version.
        ResponseMapping mapping = ResponseMapping.fromJson(LEGACY);
        assertNull(mapping.getFormatVersion());
        MappingRow name = mapping.getMappings().get(1);
        assertEquals("${SRC}.trim()", name.legacyTransformation());
        assertTrue(mapping.getMappings().get(0).isRequired());

        // After the expression is set and the version raised to the current one, the written JSON
        // drops the transformation key but keeps the required flags and the class map. The current
        // version reads back as 2.
        name.setExpression("in_main.name");
        mapping.setFormatVersion(ResponseMapping.CURRENT_FORMAT_VERSION);
        String json = mapping.toJson();
        assertFalse(json.contains("transformation"), json);
        ResponseMapping reloaded = ResponseMapping.fromJson(json);
        assertEquals(2, reloaded.getFormatVersion());
        assertEquals("in_main.name", reloaded.getMappings().get(1).getExpression());
        assertTrue(reloaded.getMappings().get(0).isRequired());
        assertEquals(Map.of("$", "org.example.Order"), reloaded.getPathToJavaClasses());
        // Malformed JSON is reported as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ResponseMapping.fromJson("{"));
    }

    @Test
    void legacyMappingMigratesToExpressionsAndDirectRowsWithReviewNotes() {
        ResponseMapping legacy = ResponseMapping.fromJson(LEGACY);
        assertTrue(LegacyResponseMappingMigrator.isLegacy(legacy));

        // The second argument is the incoming row name that takes the place of ${SRC}.
        LegacyResponseMappingMigrator.Result result = LegacyResponseMappingMigrator.migrate(legacy, "in_main");
        ResponseMapping migrated = result.getMapping();
        assertFalse(LegacyResponseMappingMigrator.isLegacy(migrated));
        // Scalar rows become SCALAR_EXPRESSION, with ${SRC} replaced by in_main, and the
        // whitespace-only transformation reduces to the bare column. The List row becomes
        // DIRECT_COMPLEX with no expression but keeps its source column. The untyped note row and
        // the blank-path row leave no row.
        assertEquals(List.of("$.amount SCALAR_EXPRESSION in_main.amount", "$.name SCALAR_EXPRESSION in_main.name.trim()",
                "$.count SCALAR_EXPRESSION in_main.count", "$.items DIRECT_COMPLEX null"),
                migrated.getMappings().stream()
                        .map(row -> row.getMappedTargetPath() + " " + row.getMappingMode() + " " + row.getExpression()).toList());
        assertEquals("items", migrated.getMappings().get(3).getSourceColumn());
        // The notes follow row order: a Long into an int needs an explicit conversion, a kept
        // transformation asks for review, a dropped complex transformation is reported, and an
        // untyped row must be mapped again. The Integer to Long row and the blank-path row get no
        // note.
        assertEquals(List.of(
                "$.amount: column amount (Long) cannot be used as int without an explicit conversion; add one to the expression.",
                "$.name: the transformation was migrated to the expression \"in_main.name.trim()\". Review it: expressions are now compiled as strict Java.",
                "$.items: the transformation \"${SRC}.subList(0, 1)\" is not supported for object and array fields and was dropped.",
                "$.note: the field type is unknown, map this field again."), result.getReviewNotes());

        // A blank incoming row name keeps a single row. The first note says $.amount cannot be
        // migrated without an incoming row.
        LegacyResponseMappingMigrator.Result noIncomingRow = LegacyResponseMappingMigrator.migrate(legacy, " ");
        assertEquals(1, noIncomingRow.getMapping().getMappings().size());
        assertEquals("$.amount: cannot be migrated because the component has no incoming row.", noIncomingRow.getReviewNotes().get(0));
    }
}
