/*
 * Keeps one provider per storage type id and the helpers that find a connector and turn its paths
 * into resolved references. A connector comes from the saved media config by id, except the
 * built-in local one, which is built on the spot. Paths go through resolve, which applies the
 * connector's base path and refuses disabled connectors. Writes run through mutate, so the cached
 * listings of the touched folders are dropped afterwards.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.StorageConnector

object StorageProviders {

    /**
     * associateBy keys each provider by its own type, so the two WebdavProvider instances sit
     * under "webdav" and "nextcloud". A later entry with a repeated type would replace the earlier
     * one.
     */
    private val byType: Map<String, StorageProvider> by lazy {
        // Built once and lives for the process.
        listOf(
            WebdavProvider("webdav"),
            WebdavProvider("nextcloud"),
            FtpProvider(),
            HttpIndexProvider(),
            LocalLibraryProvider(),
            S3Provider(),
            SftpProvider(),
        ).associateBy { it.type }
    }

    fun types(): List<StorageProvider> = byType.values.distinct()

    fun provider(type: String): StorageProvider =
        byType[type] ?: throw StorageException("Unknown storage type “$type”")

    fun connector(context: Context, id: String): StorageConnector? {
        // The local connector is not stored in config. It is rebuilt on each call with base path
        // "/" and is always enabled.
        if (id == StorageUri.LOCAL) {
            return StorageConnector(
                id = StorageUri.LOCAL,
                name = "This panel",
                type = "local",
                basePath = "/",
                enabled = true,
            )
        }
        return ConfigManager.loadConfig(context).media.connectors.firstOrNull { it.id == id }
    }

    /** Resolve [path] under [connector]'s base path; fails if the connector is turned off. */
    fun resolve(connector: StorageConnector, path: String): StoragePath.PathRef {
        // Local connectors skip the enabled check.
        if (!connector.enabled && connector.type != "local") {
            throw StorageException("“${connector.name}” is turned off")
        }
        return StoragePath.resolve(connector.basePath, path)
    }

    /**
     * Resolve the parent of [path].
     */
    fun parentOf(connector: StorageConnector, path: StoragePath.PathRef): StoragePath.PathRef {
        val cut = path.relative.lastIndexOf('/')
        // For example, "/a/b.jpg" cuts at 2 and gives "/a". Both "/b.jpg" (cut 0) and a name with
        // no slash (cut -1) give "/".
        val parent = if (cut <= 0) "/" else path.relative.substring(0, cut)
        return resolve(connector, parent)
    }

    /** Resolve [name] inside [folder]. */
    fun child(connector: StorageConnector, folder: StoragePath.PathRef, name: String): StoragePath.PathRef =
        resolve(connector, StoragePath.join(folder.relative, name))

    /**
     * Run [block], then drop the cached listings of [paths].
     */
    inline fun <T> mutate(connector: StorageConnector, paths: Array<String>, block: () -> T): T {
        val result = block()
        // This runs only after block returns. If block throws, the cached listings stay as they
        // were.
        for (path in paths) ListingCache.invalidate(connector.id, path)
        return result
    }
}
