/*
 * Caches remote folder listings in memory, keyed by connector and path. Browse and playback both
 * go through read and differ only in how old a cached listing may be before it is refetched. On a
 * miss, read takes a per-key lock and rechecks the cache, so threads that waited on the lock can
 * reuse a result another thread just fetched. If the provider throws, read returns the last cached
 * listing marked stale. put trims the cache to the most recently fetched folders, and the
 * invalidate methods drop keys so the next read fetches again.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Log

import io.torrara.kiosk.StorageConnector

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory listings cache for storage browsing and playback.
 *
 * A TTL-bounded cache dedupes concurrent requests, returns stale results on errors, and caps
 * entry count.
 */
object ListingCache {
    private const val TAG = "ListingCache"

    private const val MAX_ENTRIES = 5_000
    private const val MAX_FOLDERS = 200

    private const val BROWSE_TTL_MS = 30_000L

    private data class Cached(val entries: List<RemoteEntry>, val fetchedAt: Long)

    private val cache = ConcurrentHashMap<String, Cached>()
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * The NUL separator keeps id and path apart, so invalidateConnector can match one connector's
     * keys by prefix.
     */
    private fun key(connectorId: String, path: String) = "$connectorId\u0000$path"

    data class Result(val entries: List<RemoteEntry>, val fetchedAt: Long, val stale: Boolean)

    fun browse(context: Context, connector: StorageConnector, path: StoragePath.PathRef, refresh: Boolean = false): Result =
        read(context, connector, path, BROWSE_TTL_MS, refresh)

    /** Playback reuses the same cache with poll-interval TTL (never weaker than browse). */
    fun playback(context: Context, connector: StorageConnector, path: StoragePath.PathRef): List<RemoteEntry> {
        /**
         * One-minute floor: pollMinutes of 0 gives 60,000 ms, and 5 gives 300,000 ms.
         */
        val ttl = connector.pollMinutes.coerceAtLeast(1) * 60_000L
        return read(context, connector, path, ttl, refresh = false).entries
    }

    private fun read(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        ttlMs: Long,
        refresh: Boolean
    ): Result {
        val k = key(connector.id, path.relative)
        val now = System.currentTimeMillis()

        // refresh skips both freshness checks, which forces a provider call.
        if (!refresh) {
            cache[k]?.let { c ->
                if (now - c.fetchedAt < ttlMs) {
                    return Result(c.entries, c.fetchedAt, stale = false)
                }
            }
        }

        val lock = locks.computeIfAbsent(k) { Any() }
        synchronized(lock) {
            // A thread that waited while another fetched this key finds the new entry here and
            // returns it without listing again.
            if (!refresh) {
                cache[k]?.let { c ->
                    if (now - c.fetchedAt < ttlMs) {
                        return Result(c.entries, c.fetchedAt, stale = false)
                    }
                }
            }
            try {
                val entries = StorageProviders.provider(connector.type)
                    .list(context, connector, path)
                    .take(MAX_ENTRIES)
                put(k, Cached(entries, System.currentTimeMillis()))
                return Result(entries, System.currentTimeMillis(), stale = false)
            } catch (e: Exception) {
                // A failed fetch serves any earlier listing, whatever its age. With nothing
                // cached, the exception propagates.
                cache[k]?.let { c ->
                    Log.w(TAG, "Serving a stale listing for ${path.relative}: ${e.message}")
                    return Result(c.entries, c.fetchedAt, stale = true)
                }
                throw e
            } finally {
                // The two-argument remove drops the mapping only if it still points to this lock
                // object.
                locks.remove(k, lock)
            }
        }
    }

    private fun put(k: String, value: Cached) {
        cache[k] = value
        // Evicts the oldest surplus by fetchedAt. For example, 203 folders drops the 3 fetched
        // earliest.
        if (cache.size > MAX_FOLDERS) {
            cache.entries
                .sortedBy { it.value.fetchedAt }
                .take(cache.size - MAX_FOLDERS)
                .forEach { cache.remove(it.key) }
        }
    }

    /** Drop a listing and its parent listing (root when there is no parent). */
    fun invalidate(connectorId: String, path: String) {
        // A path that fails to normalise falls back to "/", so only the root listing is dropped.
        val norm = runCatching { StoragePath.normalise(path) }.getOrDefault("/")
        cache.remove(key(connectorId, norm))
        // "/a/b" gives "/a". "/a" has its slash at index 0, so it falls back to "/".
        val parent = norm.lastIndexOf('/').takeIf { it > 0 }?.let { norm.substring(0, it) } ?: "/"
        cache.remove(key(connectorId, parent))
    }

    /** Drop every cached listing for a connector. */
    fun invalidateConnector(connectorId: String) {
        val prefix = "$connectorId\u0000"
        cache.keys.filter { it.startsWith(prefix) }.forEach { cache.remove(it) }
    }

    fun clear() = cache.clear()
}
