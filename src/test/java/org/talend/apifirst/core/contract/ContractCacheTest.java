/*
 * Checks the shared contract snapshot cache, reached through OpenApiContractCache and
 * ApiContractSnapshotService. A cached load is reused, failed loads are not kept, entries can be
 * dropped by repository, and every key needs an identity. The cache is static state shared by all
 * tests, so each test starts from an emptied cache.
 */
package org.talend.apifirst.core.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContractCacheTest {

    @BeforeEach
    void clearSharedCache() {
        // Without this reset, entries left by one test would change the sizes and lookups asserted
        // in the next.
        ApiContractSnapshotService.clear();
    }

    private static ContractSnapshot loaded() {
        return ContractSnapshot.success(new OpenAPI(), List.of());
    }

    @Test
    void secondGetOrLoadReturnsTheCachedSnapshotWithoutLoading() {
        AtomicInteger loads = new AtomicInteger();
        // Counts the loader's runs, so the test can show that the second call is answered from the
        // cache.
        Supplier<ContractSnapshot> loader = () -> {
            loads.incrementAndGet();
            return loaded();
        };
        ContractSnapshot first = OpenApiContractCache.getOrLoad("orders.yaml", loader);
        // The spaced location reaches the same entry, so the location is trimmed. The same
        // instance comes back, the loader ran once, and the cache holds one entry.
        assertSame(first, OpenApiContractCache.getOrLoad(" orders.yaml ", loader));
        assertEquals(1, loads.get());
        assertEquals(1, OpenApiContractCache.size());
    }

    @Test
    void failedLoadIsNotCachedAndFailedReloadEvicts() {
        ContractCacheKey key = ContractCacheKey.file("orders.yaml");
        // The failed snapshot still reaches the caller but leaves no entry behind.
        assertFalse(ApiContractSnapshotService.getOrLoad(key, () -> ContractSnapshot.failed("boom")).isSuccess());
        assertNull(ApiContractSnapshotService.get(key));

        ApiContractSnapshotService.getOrLoad(key, ContractCacheTest::loaded);
        assertNotNull(ApiContractSnapshotService.get(key));
        // Reloading a cached location with a failing loader removes the earlier good snapshot
        // instead of keeping it.
        assertFalse(OpenApiContractCache.reload("orders.yaml", () -> ContractSnapshot.failed("gone")).isSuccess());
        assertNull(ApiContractSnapshotService.get(key));
    }

    @Test
    void invalidateByRepositoryIdDropsOnlyThatRepository() {
        ContractCacheKey first = ContractCacheKey.builder().repositoryId("repo-1").apiId("orders").build();
        ContractCacheKey second = ContractCacheKey.builder().repositoryId("repo-2").apiId("orders").build();
        ApiContractSnapshotService.put(first, loaded());
        ApiContractSnapshotService.put(second, loaded());

        // The id is trimmed before matching. The other repository's entry stays even though it
        // shares the apiId.
        ApiContractSnapshotService.invalidateByRepositoryId(" repo-1 ");
        assertNull(ApiContractSnapshotService.get(first));
        assertNotNull(ApiContractSnapshotService.get(second));
        // A blank id clears nothing.
        ApiContractSnapshotService.invalidateByRepositoryId(" ");
        assertEquals(1, ApiContractSnapshotService.size());
    }

    @Test
    void keyWithoutIdentityIsRefused() {
        // Source type and version with a blank definition path identify no contract, so build
        // throws.
        assertThrows(IllegalArgumentException.class,
                () -> ContractCacheKey.builder().sourceType("git").repositoryVersion("1.0").definitionPath(" ").build());
        // A file key without a path still has the placeholder identity.
        assertEquals(ContractCacheKey.file(null), ContractCacheKey.file("  "));
    }
}
