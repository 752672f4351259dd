/*
 * Checks that ApiSchemaAutoMapper.mapSchema turns a tree of SchemaRow nodes into MappingRule
 * columns, in tree order. Each column gets a name from its origin or its parent chain, a Talend
 * type chosen from the schema type and format, and a source path.
 */
package org.talend.apifirst.core.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.apifirst.core.model.SchemaRow;
import org.talend.apifirst.core.model.SchemaRow.Origin;

class ApiSchemaAutoMapperTest {

    /**
     * Builds one node with its children, which keep the order they are given in.
     */
    private static SchemaRow row(String name, String type, String format, Origin origin, boolean candidate, SchemaRow... children) {
        SchemaRow row = new SchemaRow();
        row.setName(name);
        row.setType(type);
        row.setFormat(format);
        row.setOrigin(origin);
        row.setMappingCandidate(candidate);
        row.setChildren(List.of(children));
        return row;
    }

    private static String describe(MappingRule rule) {
        return rule.getTargetColumn() + " " + rule.getTargetTalendType() + " " + rule.getSourcePath();
    }

    @Test
    void parametersAndBodyTreesBecomeColumns() {
        List<MappingRule> rules = ApiSchemaAutoMapper.mapSchema(List.of(
                row("limit", "integer", "INT64", Origin.QUERY_PARAM, true),
                row("id", "integer", "int32", Origin.PATH_PARAM, true),
                row("X-Trace", "string", null, Origin.HEADER_PARAM, true),
                row("session", "boolean", null, Origin.COOKIE_PARAM, true),
                row("order", "object", null, Origin.REQUEST_BODY, false,
                        row("userId", "string", null, Origin.REQUEST_BODY, true),
                        row("amount", "number", null, Origin.REQUEST_BODY, true),
                        row("tags", "array", null, Origin.REQUEST_BODY, false,
                                row("label", "string", null, Origin.REQUEST_BODY, true)),
                        row("address", "object", null, Origin.REQUEST_BODY, true,
                                row("city", "string", null, Origin.REQUEST_BODY, true)))));

        // Parameters get an origin-prefixed column and their bare name as the path. Body nodes get
        // parent_child names and $. paths. The non-candidate order and label rows give no rule,
        // while the tags array still gets a String column. INT64 gives Long despite its case,
        // int32 gives Integer, and number gives BigDecimal.
        assertEquals(List.of(
                "query_limit id_Long limit",
                "path_id id_Integer id",
                "header_X-Trace id_String X-Trace",
                "cookie_session id_Boolean session",
                "order_userId id_String $.order.userId",
                "order_amount id_BigDecimal $.order.amount",
                "order_tags id_String $.order.tags",
                "order_address id_Object $.order.address",
                "order_address_city id_String $.order.address.city"),
                rules.stream().map(ApiSchemaAutoMapperTest::describe).toList());
        // The array column keeps its schema type as the source type, while its target type is
        // String.
        assertEquals("array", rules.get(6).getSourceType());
        assertEquals(Origin.QUERY_PARAM, rules.get(0).getOrigin());
    }
}
