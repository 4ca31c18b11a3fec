package io.torrara.kiosk.media.storage

import android.content.Context
import io.torrara.kiosk.StorageConnector
import java.io.InputStream

/**
 * One instance per storage type. StorageProviders keys providers by type, so each must report a
 * distinct one.
 */
interface StorageProvider {

    /** Stable type id, e.g. "webdav". */
    val type: String

    /** What this connector can do. */
    fun capabilities(connector: StorageConnector): Capabilities

    /**
     * The default stat matches entries by comparing their path with PathRef.relative, so entries
     * must use that same form or stat returns null.
     */
    fun list(context: Context, connector: StorageConnector, path: StoragePath.PathRef): List<RemoteEntry>

    /**
     * Stream a file. [offset] resumes mid-file.
     */
    fun open(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        offset: Long = 0L,
    ): InputStream

    /**
     * Validate the connector and report what was found.
     */
    fun test(context: Context, connector: StorageConnector): String

    /**
     * Existence + size check. Defaults to listing the parent and finding
     * the entry.
     */
    fun stat(context: Context, connector: StorageConnector, path: StoragePath.PathRef): RemoteEntry? =
        list(context, connector, StorageProviders.parentOf(connector, path))
            .firstOrNull { it.path == path.relative }

    // — Writes. The defaults throw for providers that don't support them.

    fun put(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        body: InputStream,
        sizeBytes: Long,
        onBytes: ((Long) -> Unit)? = null,
    ): RemoteEntry = unsupported("uploading")

    /**
     * Every write default calls unsupported, so a provider supports a write only by overriding it.
     */
    fun delete(context: Context, connector: StorageConnector, path: StoragePath.PathRef, recursive: Boolean): Unit =
        unsupported("deleting")

    fun mkdir(context: Context, connector: StorageConnector, path: StoragePath.PathRef): RemoteEntry =
        unsupported("new folders")

    fun move(context: Context, connector: StorageConnector, from: StoragePath.PathRef, to: StoragePath.PathRef): Unit =
        unsupported("moving")

    fun copy(context: Context, connector: StorageConnector, from: StoragePath.PathRef, to: StoragePath.PathRef): Unit =
        unsupported("copying")
}
