/*
 * Keeps successful ContractSnapshot objects in a process-wide map keyed by ContractCacheKey, so
 * every caller shares one cache. Loads for the same key are serialized through a per-key lock
 * object held in a second map. That lock entry is dropped after each load, so the lock map only
 * holds keys that are being loaded. Failed snapshots are returned to the caller but never stored,
 * and reload or put with a failed snapshot evicts any earlier entry. Invalidation and clearing
 * work on the snapshot map directly, without taking the per-key lock.
 */
package org.talend.apifirst.core.contract;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Thread-safe in-memory cache for OpenAPI contract snapshots.
 */
public final class ApiContractSnapshotService {

	private static final ConcurrentHashMap<ContractCacheKey, ContractSnapshot> CACHE = new ConcurrentHashMap<>();
	/**
	 * Holds one monitor object per key, only while a load or reload for that key is running.
	 */
	private static final ConcurrentHashMap<ContractCacheKey, Object> LOCKS = new ConcurrentHashMap<>();

	private ApiContractSnapshotService() {
	}

	public static ContractSnapshot get(final ContractCacheKey key) {
		Objects.requireNonNull(key, "key");
		return CACHE.get(key);
	}

	public static ContractSnapshot getOrLoad(final ContractCacheKey key,
			final Supplier<ContractSnapshot> loader) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(loader, "loader");

		// Lock-free fast path; a hit here skips the loader entirely.
		ContractSnapshot ready = CACHE.get(key);
		if (ready != null) {
			return ready;
		}

		final Object lock = LOCKS.computeIfAbsent(key, ignored -> new Object());
		synchronized (lock) {
			// Checked again under the lock, because another thread may have stored the snapshot
			// while this one waited.
			ready = CACHE.get(key);
			if (ready != null) {
				return ready;
			}
			try {
				final ContractSnapshot loaded = Objects.requireNonNull(loader.get(), "loader returned null");
				if (loaded.isSuccess()) {
					CACHE.put(key, loaded);
				}
				return loaded;
			} finally {
				// The two-argument remove deletes the entry only if it still maps to this lock
				// object, and it runs even when the loader throws.
				LOCKS.remove(key, lock);
			}
		}
	}

	public static ContractSnapshot reload(final ContractCacheKey key,
			final Supplier<ContractSnapshot> loader) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(loader, "loader");

		final Object lock = LOCKS.computeIfAbsent(key, ignored -> new Object());
		synchronized (lock) {
			try {
				final ContractSnapshot loaded = Objects.requireNonNull(loader.get(), "loader returned null");
				// Unlike getOrLoad, a failed reload evicts the previous snapshot instead of
				// leaving it in place.
				if (loaded.isSuccess()) {
					CACHE.put(key, loaded);
				} else {
					CACHE.remove(key);
				}
				return loaded;
			} finally {
				LOCKS.remove(key, lock);
			}
		}
	}

	public static void put(final ContractCacheKey key, final ContractSnapshot snapshot) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(snapshot, "snapshot");
		if (snapshot.isSuccess()) {
			CACHE.put(key, snapshot);
		} else {
			CACHE.remove(key);
		}
	}

	public static void invalidate(final ContractCacheKey key) {
		Objects.requireNonNull(key, "key");
		CACHE.remove(key);
	}

	public static void invalidateByRepositoryId(final String repositoryId) {
		// A null or blank id does nothing. Otherwise the trimmed id must equal the key's id
		// exactly, so " repo1 " removes keys whose id is "repo1".
		final String id = normalize(repositoryId);
		if (id == null) {
			return;
		}
		invalidateMatching(key -> id.equals(key.getRepositoryId()));
	}

	public static void invalidateMatching(final Predicate<ContractCacheKey> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		// Removing through the key set view also removes the mapped snapshots.
		CACHE.keySet().removeIf(predicate);
	}

	public static void clear() {
		CACHE.clear();
	}

	public static int size() {
		return CACHE.size();
	}

	private static String normalize(final String value) {
		if (value == null) {
			return null;
		}
		final String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
