package org.talend.apifirst.core.contract;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * File-based access to the shared contract snapshot cache.
 *
 * <p>Keys by the given file path/URI using {@link ContractCacheKey#file(String)} and delegates to
 * {@link ApiContractSnapshotService}.
 */
public final class OpenApiContractCache {

    private OpenApiContractCache() {
    }

    /**
     * Returns the cached snapshot for {@code key}, loading it via {@code loader} when absent.
     */
    public static ContractSnapshot getOrLoad(String key, Supplier<ContractSnapshot> loader) {
        // A null key is rejected here. A blank key is not rejected: it maps to the shared
        // placeholder key.
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(loader, "loader");
        // Keys are trimmed by ContractCacheKey.file, so " a.yaml" and "a.yaml" share an entry.
        return ApiContractSnapshotService.getOrLoad(ContractCacheKey.file(key), loader);
    }

    /** Replaces the cached snapshot for {@code key} with a freshly loaded one. */
    public static ContractSnapshot reload(String key, Supplier<ContractSnapshot> loader) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(loader, "loader");
        return ApiContractSnapshotService.reload(ContractCacheKey.file(key), loader);
    }

    /** Removes the cached snapshot for {@code key}. */
    public static void invalidate(String key) {
        Objects.requireNonNull(key, "key");
        ApiContractSnapshotService.invalidate(ContractCacheKey.file(key));
    }

    /** Clears every cached snapshot. */
    public static void clear() {
        // Takes no key, so this is not limited to entries created through this class.
        ApiContractSnapshotService.clear();
    }

    /** Returns the number of cached snapshots. */
    public static int size() {
        // Counts every entry in the shared service, not only file-keyed ones.
        return ApiContractSnapshotService.size();
    }
}
