package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.storage.StoragePath.PathRef
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A read-only folder reachable over plain HTTP.
 *
 * Listing tries two things, in order:
 *
 * 1. If the folder carries an `index.json`, that is the listing.
 * 2. Otherwise the listing is read out of the `href` anchors on the server's own directory page.
 */
class HttpIndexProvider : StorageProvider {

    override val type: String = "http"

    override fun capabilities(connector: StorageConnector) =
        Capabilities(true, true, true, false, false, false, false, false, false)

    override fun test(context: Context, connector: StorageConnector): String {
        val entries = list(context, connector, StorageProviders.resolve(connector, "/"))
        val folders = entries.count { it.isDirectory }
        val filesOnly = entries.count { !it.isDirectory }
        return "Connected. $filesOnly file${if (filesOnly == 1) "" else "s"}, " +
            "$folders folder${if (folders == 1) "" else "s"} in the base folder. Read-only."
    }

    override fun list(context: Context, connector: StorageConnector, path: PathRef): List<RemoteEntry> {
        val base = url(connector, path).trimEnd('/')
        val indexed = fetchText(connector, "$base/index.json")
        if (indexed != null) {
            runCatching {
                // index.json is an array of objects carrying at least a `name`, optionally
                // `directory` and `size`; without `directory`, a trailing slash marks a folder.
                val tree = JsonParser.parseString(indexed).asJsonArray
                tree.mapNotNull { node ->
                    val item = node.asJsonObject
                    val name = item.get("name")?.asString ?: return@mapNotNull null
                    val clean = name.trimEnd('/')
                    val directory = item.get("directory")?.asBoolean ?: name.endsWith("/")
                    val size = item.get("size")?.asLong ?: 0
                    entry(connector, path, clean, directory, size)
                }
            }
                .onSuccess { return it }
                .onFailure {
                    // A present-but-broken index.json should not hide the server's own listing.
                    Log.w(TAG, "index.json present but unreadable: ${it.message}")
                }
        }

        val page = fetchText(connector, "$base/")
            ?: throw StorageException("No index.json and no directory listing at ${path.relative}")

        return Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).findAll(page).mapNotNull { match ->
            val href = match.groupValues[1]
            // Parent links, sort controls, query strings and links to other sites are part of the page,
            // not the folder.
            if (href.startsWith("?") || href.startsWith("#") || href.startsWith("/") || "://" in href) return@mapNotNull null
            if (href.startsWith("../") || href == "..") return@mapNotNull null
            val decoded = Http.decodePath(href)
            entry(connector, path, decoded.trimEnd('/'), directory = decoded.endsWith("/"), size = 0)
        }.distinctBy { it.path }.toList()
    }

    override fun open(context: Context, connector: StorageConnector, path: PathRef, offset: Long): InputStream {
        val connection = (URL(url(connector, path)).openConnection() as HttpURLConnection).apply {
            connectTimeout = Http.TIMEOUT_MS
            readTimeout = Http.TIMEOUT_MS
            Http.auth(connector)?.let { setRequestProperty("Authorization", it) }
            if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
        }
        Http.check(connection.responseCode.also { if (it !in 200..299) connection.disconnect() }, path.relative)
        return Http.body(connection, offset)
    }

    /** The server's address for [path], relative to the connector's base URL. */
    private fun url(connector: StorageConnector, path: PathRef): String =
        connector.url.trimEnd('/') + Http.encodePath(path.absolute)

    private fun entry(
        connector: StorageConnector,
        folder: PathRef,
        name: String,
        directory: Boolean,
        size: Long,
    ): RemoteEntry {
        val path = StoragePath.join(folder.relative, name)
        return RemoteEntry(
            name = name,
            path = path,
            isDirectory = directory,
            sizeBytes = size,
            uri = if (directory) StorageUri.folder(connector.id, path) else StorageUri.connector(connector.id, path),
        )
    }

    private fun fetchText(connector: StorageConnector, address: String): String? = try {
        val connection = (URL(address).openConnection() as HttpURLConnection).apply {
            connectTimeout = Http.TIMEOUT_MS
            readTimeout = Http.TIMEOUT_MS
            Http.auth(connector)?.let { setRequestProperty("Authorization", it) }
        }
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            return null
        }
        connection.inputStream.bufferedReader().use { it.readText() }
    } catch (failure: Exception) {
        Log.w(TAG, "Could not read $address: ${failure.message}")
        null
    }

    private companion object {
        const val TAG = "HttpIndexProvider"
    }
}
