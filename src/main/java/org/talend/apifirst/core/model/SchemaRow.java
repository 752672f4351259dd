package org.talend.apifirst.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a parameter or body schema tree, as handed to ApiSchemaAutoMapper.mapSchema.
 */
public class SchemaRow {

    /** Where the node comes from in the operation. */
    public enum Origin {
        PATH_PARAM,
        QUERY_PARAM,
        HEADER_PARAM,
        COOKIE_PARAM,
        REQUEST_BODY,
        RESPONSE_BODY
    }

    private String name;                // property or parameter name
    private String type;                // schema type (string / integer / object / array ...)
    private String format;              // schema format, such as int64
    private Origin origin;
    private boolean required;
    private boolean mappingCandidate;   // true = the mapper makes a MappingRule for this node
    private List<SchemaRow> children = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }

    public Origin getOrigin() { return origin; }
    public void setOrigin(Origin origin) { this.origin = origin; }

    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }

    public boolean isMappingCandidate() { return mappingCandidate; }
    public void setMappingCandidate(boolean mappingCandidate) { this.mappingCandidate = mappingCandidate; }

    /** Never null: the mapper iterates it without a check. */
    public List<SchemaRow> getChildren() { return children; }
    /** A null list is stored as an empty one. */
    public void setChildren(List<SchemaRow> children) { this.children = children != null ? children : new ArrayList<>(); }
}
