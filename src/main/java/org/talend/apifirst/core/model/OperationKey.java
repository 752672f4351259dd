package org.talend.apifirst.core.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * Identity of one operation in a contract: its path template and HTTP method name. Both parts
 * are compared as given, so "get" and "GET" are different keys.
 */
public final class OperationKey implements Comparable<OperationKey> {

    /** Sorted by path, then by method name, the order in which the diff lists its entries. */
    private static final Comparator<OperationKey> ORDER = Comparator
            .comparing(OperationKey::getPath)
            .thenComparing(OperationKey::getMethod);

    private final String path;
    private final String method;

    public OperationKey(String path, String method) {
        this.path = path;
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public int compareTo(OperationKey other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof OperationKey other)) return false;
        return Objects.equals(path, other.path) && Objects.equals(method, other.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, method);
    }
}
