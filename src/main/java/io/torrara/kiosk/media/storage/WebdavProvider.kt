/*
 * Implements a storage provider by sending one WebDAV request per operation over
 * HttpURLConnection. Each call builds the target URL from the connector base plus the encoded
 * absolute path, sets timeouts and any Authorization header, and sends a single verb. The status
 * then goes through Http.check before any body is read. Listing streams the reply through a pull
 * parser that collects fields for each response element and emits an entry when that element
 * closes. Move and copy share one helper that differs only in the verb.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Xml
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.storage.StoragePath.PathRef
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.xmlpull.v1.XmlPullParser

/**
 * WebDAV and Nextcloud provider. Nextcloud uses the same protocol with the
 * account root (`/`) rewritten to `/remote.php/dav/files/<user>`, so the two
 * share one implementation.
 *
 * Directory listings are `PROPFIND` requests parsed as the standard
 * `multistatus` XML response.
 */
class WebdavProvider(override val type: String) : StorageProvider {

    /**
     * Returns the same flags for every connector; the connector argument is not read.
     */
    override fun capabilities(connector: StorageConnector) = Capabilities(
        list = true,
        read = true,
        write = true,
        move = true,
        serverSideCopy = true,
        delete = true,
        rename = true,
        mkdir = true,
    )

    override fun test(context: Context, connector: StorageConnector): String {
        // Lists the base folder, so any failure from list propagates to the caller as the test
        // result.
        val entries = list(context, connector, StorageProviders.resolve(connector, "/"))
        val files = entries.count { !it.isDirectory }
        val folders = entries.count { it.isDirectory }
        // For example, one file and three folders give "Connected. 1 file, 3 folders in the base
        // folder."
        return "Connected. $files file${if (files == 1) "" else "s"}, " +
            "$folders folder${if (folders == 1) "" else "s"} in the base folder."
    }

    // -- URL helpers -------------------------------------------------------------

    private fun base(connector: StorageConnector): String {
        // Trailing slashes are removed before anything is appended to the base.
        val configured = connector.url.trim().trimEnd('/')
        return if (connector.type == "nextcloud" && !configured.contains("/remote.php/")) {
            "$configured/remote.php/dav/files/${connector.username.trim()}"
        } else {
            configured
        }
    }

    /**
     * The absolute path is encoded and then appended straight onto the base, with no separator
     * added between them.
     */
    private fun url(connector: StorageConnector, path: PathRef): String =
        base(connector) + Http.encodePath(path.absolute)

    // -- Listing -----------------------------------------------------------------

    override fun list(context: Context, connector: StorageConnector, path: PathRef): List<RemoteEntry> {
        val requestUrl = URL(url(connector, path))
        val connection = requestUrl.openConnection() as HttpURLConnection
        // PROPFIND, MKCOL, MOVE and COPY go through Http.method, while PUT and DELETE use
        // requestMethod directly, because HttpURLConnection's setter only accepts standard HTTP
        // methods.
        Http.method(connection, "PROPFIND")
        connection.connectTimeout = Http.TIMEOUT_MS
        connection.readTimeout = Http.TIMEOUT_MS
        // Depth 1 returns the folder itself plus its direct children, not the whole tree, which is
        // why the folder's own entry has to be filtered out later.
        connection.setRequestProperty("Depth", "1")
        connection.setRequestProperty("Content-Type", "application/xml; charset=utf-8")
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        connection.doOutput = true
        // The XML body asks for exactly the five properties that the parser reads.
        connection.outputStream.use { out ->
            val body = """<?xml version="1.0"?>
                    <d:propfind xmlns:d="DAV:">
                      <d:prop>
                        <d:displayname/><d:getcontentlength/><d:getlastmodified/>
                        <d:getcontenttype/><d:resourcetype/>
                      </d:prop>
                    </d:propfind>"""
            out.write(body.toByteArray(Charsets.UTF_8))
        }
        // Reading responseCode completes the request, so the status is checked before the body
        // stream is opened.
        Http.check(connection.responseCode, path.relative)
        // The encoded path of the request URL is passed along so the parser can recognise the
        // folder's own response.
        return connection.inputStream.use { stream ->
            parseListing(stream, connector, path, requestUrl.path)
        }
    }

    private fun parseListing(
        stream: InputStream,
        connector: StorageConnector,
        path: PathRef,
        requestPath: String,
    ): List<RemoteEntry> {
        val entries = mutableListOf<RemoteEntry>()
        val parser = Xml.newPullParser()
        // With namespaces processed, parser.name is the local name, so "response" matches whatever
        // prefix the server uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(stream, null)

        // These hold the fields of the response element currently being read and are reset each
        // time a new one starts.
        var href = ""
        var displayName = ""
        var lastModified = ""
        var contentType = ""
        var contentLength = 0L
        var isDirectory = false

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // The match ignores case; "collection" is the empty child of resourcetype that
                    // marks a folder.
                    when (parser.name.lowercase()) {
                        "response" -> {
                            href = ""; displayName = ""; lastModified = ""
                            contentType = ""; contentLength = 0L; isDirectory = false
                        }
                        "collection" -> isDirectory = true
                        "href" -> href = parser.nextText() ?: ""
                        "displayname" -> displayName = parser.nextText() ?: ""
                        "getlastmodified" -> lastModified = parser.nextText() ?: ""
                        "getcontenttype" -> contentType = parser.nextText() ?: ""
                        "getcontentlength" -> contentLength = parser.nextText()?.toLongOrNull() ?: 0L
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name.equals("response", ignoreCase = true)) {
                        // When displayname is blank, the name falls back to the last segment of
                        // the href. For example, a decoded href of /files/docs/ gives docs.
                        val decodedHref = Http.decodePath(href)
                        val name = displayName.ifBlank {
                            decodedHref.trimEnd('/').substringAfterLast('/')
                        }
                        // Responses with no usable name and the response for the requested folder
                        // itself produce no entry.
                        if (name.isNotBlank() && !isSelf(decodedHref, requestPath)) {
                            entries += RemoteEntry(
                                name = name,
                                path = StoragePath.join(path.relative, name),
                                isDirectory = isDirectory,
                                sizeBytes = contentLength,
                                modifiedAt = Http.parseDate(lastModified),
                                mime = contentType,
                                uri = if (isDirectory) {
                                    // Folders get a folder URI and files a connector URI, both
                                    // built from the request's relative path joined with the
                                    // chosen name.
                                    StorageUri.folder(connector.id, StoragePath.join(path.relative, name))
                                } else {
                                    StorageUri.connector(connector.id, StoragePath.join(path.relative, name))
                                },
                            )
                        }
                    }
                }
            }
        }
        // Folders first, then by name.
        return entries.sortedWith(compareByDescending<RemoteEntry> { it.isDirectory }.thenBy { it.name })
    }

    private fun isSelf(href: String, requestPath: String): Boolean {
        val decodedHref = Http.decodePath(href)
        val decodedRequest = Http.decodePath(requestPath)
        // An href may be a full URL or just a path. A full URL is reduced to its path, and if it
        // cannot be parsed the decoded string is kept as it is.
        val hrefPath = if (decodedHref.startsWith("http")) runCatching { URL(decodedHref).path }.getOrDefault(decodedHref) else decodedHref
        // Trailing slashes are ignored, so /dav/x/ and /dav/x match.
        return hrefPath.trimEnd('/') == decodedRequest.trimEnd('/')
    }

    // -- Files -------------------------------------------------------------------

    override fun open(context: Context, connector: StorageConnector, path: PathRef, offset: Long): InputStream {
        val connection = URL(url(connector, path)).openConnection() as HttpURLConnection
        connection.connectTimeout = Http.TIMEOUT_MS
        connection.readTimeout = Http.TIMEOUT_MS
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        // A positive offset asks the server for the bytes from that position onward; Http.body
        // also receives the offset.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=$offset-")
        Http.check(connection.responseCode, path.relative)
        return Http.body(connection, offset)
    }

    override fun put(
        context: Context,
        connector: StorageConnector,
        path: PathRef,
        body: InputStream,
        sizeBytes: Long,
        onBytes: ((Long) -> Unit)?,
    ): RemoteEntry {
        val connection = URL(url(connector, path)).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.connectTimeout = Http.TIMEOUT_MS
        // A read timeout of 0 waits without limit for the reply after the upload.
        connection.readTimeout = 0
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        connection.doOutput = true
        if (sizeBytes > 0) {
            // A known size streams with an exact Content-Length; a size of 0 or less falls back to
            // chunked mode.
            connection.setFixedLengthStreamingMode(sizeBytes)
        } else {
            // No known length -- stream chunked rather than buffering the file in RAM.
            connection.setChunkedStreamingMode(Http.BUFFER)
        }
        // Http.pump copies the body to the connection and reports progress through onBytes when it
        // is given.
        connection.outputStream.use { out -> Http.pump(body, out, onBytes) }
        Http.check(connection.responseCode, path.relative)
        // The entry is built from the arguments, not from the server's reply, so its size is the
        // sizeBytes that was passed in.
        return RemoteEntry(
            path.name, path.relative, false, sizeBytes,
            uri = StorageUri.connector(connector.id, path.relative),
        )
    }

    override fun delete(context: Context, connector: StorageConnector, path: PathRef, recursive: Boolean) {
        // Sends one DELETE request; the recursive flag is not used.
        val connection = URL(url(connector, path)).openConnection() as HttpURLConnection
        connection.requestMethod = "DELETE"
        connection.connectTimeout = Http.TIMEOUT_MS
        connection.readTimeout = Http.TIMEOUT_MS
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        Http.check(connection.responseCode, path.relative)
    }

    override fun mkdir(context: Context, connector: StorageConnector, path: PathRef): RemoteEntry {
        val connection = URL(url(connector, path)).openConnection() as HttpURLConnection
        Http.method(connection, "MKCOL")
        connection.connectTimeout = Http.TIMEOUT_MS
        connection.readTimeout = Http.TIMEOUT_MS
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        // 405 means something already exists at this path.
        if (connection.responseCode == 405) throw StorageException("Something is already there")
        // Any status other than 405 is left to Http.check.
        Http.check(connection.responseCode, path.relative)
        // As with put, the entry describes the requested path rather than data returned by the
        // server.
        return RemoteEntry(
            path.name, path.relative, true,
            uri = StorageUri.folder(connector.id, path.relative),
        )
    }

    override fun move(context: Context, connector: StorageConnector, from: PathRef, to: PathRef) {
        relocate(connector, from, to, "MOVE")
    }

    override fun copy(context: Context, connector: StorageConnector, from: PathRef, to: PathRef) {
        relocate(connector, from, to, "COPY")
    }

    private fun relocate(connector: StorageConnector, from: PathRef, to: PathRef, method: String) {
        val connection = URL(url(connector, from)).openConnection() as HttpURLConnection
        Http.method(connection, method)
        connection.connectTimeout = Http.TIMEOUT_MS
        connection.readTimeout = Http.TIMEOUT_MS
        Http.auth(connector)?.let { connection.setRequestProperty("Authorization", it) }
        // The destination is the absolute URL under the same base as the source.
        connection.setRequestProperty("Destination", url(connector, to))
        // Overwrite F tells the server not to replace an existing destination; it answers 412 in
        // that case, which is turned into an exception below.
        connection.setRequestProperty("Overwrite", "F")
        if (connection.responseCode == 412) {
            throw StorageException("Something is already there")
        }
        Http.check(connection.responseCode, from.relative)
    }
}
