package org.talend.apifirst.core.mapping;

import java.util.Map;
import java.util.Set;

/**
 * Compatibility rules between the Java type of an incoming column and the Java type of a scalar
 * response field: a source type is either reused as is, or needs an explicit conversion in the
 * expression. Primitive names are treated as their boxed types.
 */
public final class ResponseTypeCompatibility {

    /** target simple Java name -> source simple Java names reused as is. */
    private static final Map<String, Set<String>> ACCEPTED_SOURCES = Map.of(
            "String", Set.of("String"),
            "Boolean", Set.of("Boolean"),
            "Integer", Set.of("Integer", "Short", "Byte"),
            "Long", Set.of("Long", "Integer", "Short", "Byte"),
            "Float", Set.of("Float", "Short", "Byte"),
            "Double", Set.of("Double", "Float", "Integer", "Short", "Byte"),
            "BigDecimal", Set.of("BigDecimal", "BigInteger", "Integer", "Long", "Short", "Byte"));

    private ResponseTypeCompatibility() {
        // static compatibility rules
    }

    /**
     * True when a response row of this Java type can be composed in an expression. Backed by the
     * scalar-only compatibility matrix, so non-scalar Java types fall out automatically.
     */
    public static boolean isScalarJavaType(String javaType) {
        // Null or blank input → "", which is no key, so false. "int" → "Integer" → true.
        // "java.util.List" → "List" → false.
        return ACCEPTED_SOURCES.containsKey(simpleName(javaType));
    }

    /**
     * True when a value of the source Java type reaches the target Java type without an explicit
     * conversion. An unknown source type and a non-scalar target type are accepted.
     */
    public static boolean canConvert(String sourceJavaType, String targetJavaType) {
        // e.g. target "long" and source "java.lang.Integer" → true. Target "Integer" and source
        // "Long" → false.
        Set<String> accepted = ACCEPTED_SOURCES.get(simpleName(targetJavaType));
        if (accepted == null) {
            // Not a scalar target type: nothing to verify.
            return true;
        }
        String source = simpleName(sourceJavaType);
        if (source.isEmpty()) {
            // Unknown source: accepted
            return true;
        }
        return accepted.contains(source);
    }

    /**
     * Strips the package and maps primitive names to their boxed names. Null or blank input
     * returns "".
     */
    private static String simpleName(String javaType) {
        if (javaType == null || javaType.isBlank()) {
            return "";
        }
        String name = javaType.trim();
        // Without a dot, lastIndexOf returns -1, so the whole name is kept.
        name = name.substring(name.lastIndexOf('.') + 1);
        return switch (name) {
            case "boolean" -> "Boolean";
            case "byte" -> "Byte";
            case "short" -> "Short";
            case "int" -> "Integer";
            case "long" -> "Long";
            case "float" -> "Float";
            case "double" -> "Double";
            default -> name;
        };
    }
}
