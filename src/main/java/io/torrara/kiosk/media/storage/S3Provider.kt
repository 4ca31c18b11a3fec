/*
 * Lists, reads, writes, copies and deletes objects in an S3-style bucket so the file manager can
 * treat it like a folder tree. Every request goes through the private open, which works out the
 * host and path from the connector, signs the request and returns an unsent connection; check then
 * reads the status and turns any failure into a StorageException. Listing pages through a
 * delimited bucket listing and hands each XML page to the companion parser, which builds subfolder
 * entries from common prefixes and file entries from contents. Folders exist only as key prefixes,
 * plus an optional zero-byte marker ending in a slash, so delete and mkdir work on prefixes and
 * markers rather than real directories.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Xml
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.MediaLibrary
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Any store that speaks the S3 wire format. Requests are signed and sent straight from the device.
 *
 * Two addressing styles, chosen by the connector: the bucket in the host, `bucket.host/key`, or
 * the bucket in the path, `host/bucket/key`.
 *
 * Listing that maps to the file manager: a prefix plus a delimiter gives one level, and the store
 * answers with the subfolders in `CommonPrefixes` and the objects of that level in `Contents`.
 */
class S3Provider : StorageProvider {
    override val type = "s3"
    /**
     * 5 GiB, which is 5,368,709,120 bytes; put refuses anything larger and capabilities reports it
     * as the size value.
     */
    private val MAX_PUT = 5L * 1024 * 1024 * 1024

    /**
     * The flags are the same for every connector, since the connector argument is never read.
     */
    override fun capabilities(connector: StorageConnector) = Capabilities(
        true, true, true, true, true, true, true, true, true, true, false, false, true,
        MAX_PUT,
    )

    override fun test(context: Context, connector: StorageConnector): String {
        if (connector.bucket.isBlank()) throw StorageException("Give it a bucket name")
        // Lists only the top level of the base path, so the counts cover one level, for example "1
        // object, 3 folders".
        val entries = list(context, connector, StorageProviders.resolve(connector, "/"))
        val files = entries.count { !it.isDirectory }
        val folders = entries.count { it.isDirectory }
        return "Connected to ${connector.bucket}. " +
            "$files object${if (files == 1) "" else "s"}, $folders folder${if (folders == 1) "" else "s"} " +
            "under ${connector.basePath}."
    }

    // --- addressing -----------------------------------------------------------------------

    private fun region(connector: StorageConnector) = connector.region.ifBlank { "us-east-1" }

    private data class Endpoint(val host: String, val scheme: String, val prefix: String)

    /**
     * With no URL, an AWS host is built from the bucket and region, for example
     * media.s3.us-east-1.amazonaws.com. Otherwise only the scheme, host and port of the given URL
     * are kept, and any path in it is dropped. For "minio.local:9000/" and bucket media, path
     * style gives host minio.local:9000 with prefix /media, and host style gives
     * media.minio.local:9000.
     */
    private fun endpoint(connector: StorageConnector): Endpoint {
        val given = connector.url.trim().trimEnd('/')
        if (given.isBlank()) {
            val host = connector.bucket + ".s3." + region(connector) + ".amazonaws.com"
            return Endpoint(host, "https", "")
        }
        val withScheme = if ("://" in given) given else "https://$given"
        val url = URL(withScheme)
        val port = if (url.port > 0) ":${url.port}" else ""
        val bare = url.host + port
        return if (connector.pathStyle) {
            Endpoint(bare, url.protocol, "/${connector.bucket}")
        } else {
            Endpoint("${connector.bucket}.$bare", url.protocol, "")
        }
    }

    /** The object key for a panel path. Folder keys end with a slash. */
    private fun keyOf(path: StoragePath.PathRef, folder: Boolean = false): String {
        // The root "/" gives "" even when folder is true, so a root listing sends no prefix at
        // all.
        val key = path.absolute.trimStart('/')
        return if (folder && key.isNotEmpty()) "$key/" else key
    }

    private fun open(
        connector: StorageConnector,
        method: String,
        key: String,
        query: List<Pair<String, String>> = emptyList(),
        headers: Map<String, String> = emptyMap(),
        payloadHash: String = S3Signer.sha256Hex(""),
    ): HttpURLConnection {
        // The host and path given to the signer must match the URL actually requested, or the
        // store rejects the signature.
        val ep = endpoint(connector)
        val path = ep.prefix + "/" + S3Signer.encodeKey(key)
        // The default payload hash is the SHA-256 of an empty body, which suits requests that send
        // nothing.
        val signed = S3Signer.sign(
            S3Signer.Request(method, ep.host, path, query, headers, payloadHash),
            connector.username, connector.password, region(connector),
        )
        val queryString = if (query.isEmpty()) "" else "?${S3Signer.canonicalQuery(query)}"
        val url = URL("${ep.scheme}://${ep.host}$path$queryString")
        // The connection is only configured here; nothing goes out until a caller reads the
        // response or opens the output stream.
        val http = url.openConnection() as HttpURLConnection
        http.requestMethod = method
        http.connectTimeout = Http.TIMEOUT_MS
        http.readTimeout = Http.TIMEOUT_MS
        signed.forEach { (name, value) ->
            // The connection takes the host from the URL itself.
            if (!name.equals("host", true)) http.setRequestProperty(name, value)
        }
        return http
    }

    private fun check(http: HttpURLConnection, what: String) {
        val code = http.responseCode
        if (code in 200..299) return
        // A failure while reading the error body leaves an empty string, so the code-based message
        // is used instead.
        val body = runCatching {
            http.errorStream?.bufferedReader()?.use { it.readText() }
        }.getOrNull().orEmpty()
        // S3 answers errors as XML with a <Message>, which says more than the code.
        val message = Regex("<Message>(.*?)</Message>").find(body)?.groupValues?.get(1)
        throw StorageException(
            message ?: when (code) {
                403 -> "Rejected the access key or its permissions"
                404 -> "Nothing at $what"
                else -> "The store answered $code for $what"
            },
        )
    }

    // --- listing --------------------------------------------------------------------------

    override fun list(context: Context, connector: StorageConnector, path: StoragePath.PathRef): List<RemoteEntry> {
        // For "/Music" the prefix is "Music/", which asks for the direct children of Music.
        val prefix = keyOf(path, folder = true)
        val out = ArrayList<RemoteEntry>()
        var token: String? = null
        do {
            // list-type 2 selects the version-2 listing, whose pages are chained by continuation
            // tokens, at most 1000 keys a page.
            val query = mutableListOf(
                "list-type" to "2",
                "delimiter" to "/",
                "max-keys" to "1000",
            )
            if (prefix.isNotEmpty()) query.add("prefix" to prefix)
            token?.let { query.add("continuation-token" to it) }
            // An empty key requests the bucket root itself, which is where listings are sent.
            val http = open(connector, "GET", "", query)
            check(http, path.relative)
            val page = http.inputStream.use { parseListing(it, connector, path, prefix) }
            out.addAll(page.entries)
            token = page.next
            // Stop paging once about 5,000 entries are in.
        } while (token != null && out.size < 5_000)
        // Folders come before files, and each group is sorted by a case-sensitive name comparison.
        return out.sortedWith(compareByDescending<RemoteEntry> { it.isDirectory }.thenBy { it.name })
    }

    override fun stat(context: Context, connector: StorageConnector, path: StoragePath.PathRef): RemoteEntry? {
        // Only a real object answers HEAD, so a folder made of nothing but a prefix gives null
        // here.
        val http = open(connector, "HEAD", keyOf(path))
        if (http.responseCode == 404) return null
        if (http.responseCode !in 200..299) return null
        return RemoteEntry(
            name = path.name,
            path = path.relative,
            isDirectory = false,
            sizeBytes = http.contentLengthLong.coerceAtLeast(0),
            modifiedAt = Http.parseDate(http.getHeaderField("Last-Modified").orEmpty()),
            mime = http.contentType ?: "",
            uri = StorageUri.connector(connector.id, path.relative),
        )
    }

    override fun open(context: Context, connector: StorageConnector, path: StoragePath.PathRef, offset: Long): InputStream {
        // For an offset of 1048576 the header is "bytes=1048576-", which asks for everything from
        // that byte on; it is part of the signed headers.
        val headers = if (offset > 0) mapOf("range" to "bytes=$offset-") else emptyMap()
        val http = open(connector, "GET", keyOf(path), headers = headers)
        check(http, path.relative)
        return http.inputStream
    }

    override fun put(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        body: InputStream,
        sizeBytes: Long,
        onBytes: ((Long) -> Unit)?,
    ): RemoteEntry {
        if (sizeBytes > MAX_PUT) {
            throw StorageException("That file is larger than 5 GB, which needs a multipart upload this panel does not do")
        }
        // The unsigned payload hash lets the body stream out without being read twice to hash it
        // first.
        val http = open(
            connector, "PUT", keyOf(path),
            headers = mapOf("content-type" to MediaLibrary.mimeFromName(path.name)),
            payloadHash = S3Signer.UNSIGNED,
        )
        http.doOutput = true
        // Zero turns off the read timeout, so a slow store can finish answering after a long
        // upload.
        http.readTimeout = 0
        // A size of 0 or less is treated as unknown and sent chunked.
        if (sizeBytes > 0) http.setFixedLengthStreamingMode(sizeBytes)
        else http.setChunkedStreamingMode(Http.BUFFER)
        http.outputStream.use { Http.pump(body, it, onBytes) }
        check(http, path.relative)
        // The entry reports the size the caller gave and no modified time.
        return RemoteEntry(path.name, path.relative, false, sizeBytes, uri = StorageUri.connector(connector.id, path.relative))
    }

    override fun delete(context: Context, connector: StorageConnector, path: StoragePath.PathRef, recursive: Boolean) {
        // An existing object at the exact key is deleted as a file; anything else is treated as a
        // folder.
        if (stat(context, connector, path) != null) {
            val http = open(connector, "DELETE", keyOf(path))
            check(http, path.relative)
            return
        }
        // A folder exists only as whatever still lives under its prefix.
        val children = list(context, connector, path)
        // The count in the message comes from the listing, which stops paging at about 5,000
        // entries.
        if (children.isNotEmpty() && !recursive) {
            throw StorageException("That folder still has ${children.size} things in it")
        }
        // Children are removed depth first, each by the same file-or-folder test.
        children.forEach { delete(context, connector, StorageProviders.resolve(connector, it.path), recursive = true) }
        // A zero-byte folder marker may or may not be there, and it being missing is fine.
        runCatching { open(connector, "DELETE", keyOf(path, folder = true)).responseCode }
    }

    override fun mkdir(context: Context, connector: StorageConnector, path: StoragePath.PathRef): RemoteEntry {
        // S3 has no folders, so a marker object is what makes an empty one show up in listings.
        val http = open(connector, "PUT", keyOf(path, folder = true), headers = mapOf("content-length" to "0"))
        http.doOutput = true
        http.setFixedLengthStreamingMode(0)
        // Opening and closing the stream sends the empty body.
        http.outputStream.use { }
        check(http, path.relative)
        return RemoteEntry(path.name, path.relative, true, uri = StorageUri.folder(connector.id, path.relative))
    }

    override fun copy(context: Context, connector: StorageConnector, from: StoragePath.PathRef, to: StoragePath.PathRef) {
        val ep = endpoint(connector)
        // The copy source goes as a bucket path in a header of the PUT to the destination.
        val source = ("${if (connector.pathStyle) "" else "/${connector.bucket}"}" +
            ep.prefix + "/" + S3Signer.encodeKey(keyOf(from)))
            .replace("//", "/")
        // The PUT carries no body; the store copies the source itself, and check sends the
        // request.
        val http = open(connector, "PUT", keyOf(to), headers = mapOf("x-amz-copy-source" to source))
        check(http, to.relative)
    }

    override fun move(context: Context, connector: StorageConnector, from: StoragePath.PathRef, to: StoragePath.PathRef) {
        // If the copy throws, the delete never runs, so the source stays where it was.
        copy(context, connector, from, to)
        delete(context, connector, from, recursive = false)
    }

    /** One page of a bucket listing. The token is only set when the store says more remain. */
    internal data class Page(val entries: List<RemoteEntry>, val next: String?)

    /**
     * Passes the connector id and the relative path on to the companion parser.
     */
    private fun parseListing(
        stream: InputStream,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        prefix: String,
    ): Page = Companion.parseListing(stream, connector.id, path.relative, prefix)

    companion object {
        /**
         * Takes plain values and an injectable parser, so a page can be parsed without a connector
         * or a network connection.
         */
        internal fun parseListing(
            stream: InputStream,
            connectorId: String,
            relative: String,
            prefix: String,
            parser: XmlPullParser = Xml.newPullParser(),
        ): Page {
            // With namespaces on, parser.name is the bare local name even though the response uses
            // a default namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(stream, null)

            val entries = ArrayList<RemoteEntry>()
            var next: String? = null
            var truncated = false
            var inContents = false
            var key = ""
            var modified = ""
            var size = 0L

            var event = parser.next()
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    // nextText leaves the parser on the end tag, and the parser.next call at the
                    // bottom of the loop moves past it.
                    XmlPullParser.START_TAG -> when (parser.name.lowercase()) {
                        "contents" -> { inContents = true; key = ""; modified = ""; size = 0 }
                        "key" -> if (inContents) key = parser.nextText() ?: ""
                        "size" -> if (inContents) size = parser.nextText()?.toLongOrNull() ?: 0
                        "lastmodified" -> if (inContents) modified = parser.nextText() ?: ""
                        "istruncated" -> truncated = (parser.nextText() ?: "").equals("true", true)
                        "nextcontinuationtoken" -> next = parser.nextText() ?: ""
                        "prefix" -> {
                            // A subfolder. The store gives the whole key, so the name is its last part.
                            val sub = parser.nextText() ?: ""
                            // The response's own Prefix element equals the requested prefix and is
                            // skipped; at the root it is empty and fails the slash test.
                            if (sub != prefix && sub.endsWith("/")) {
                                // For the common prefix "Music/Live/" the name is "Live".
                                val name = sub.removeSuffix("/").substringAfterLast('/')
                                if (name.isNotBlank()) {
                                    val entryPath = StoragePath.join(relative, name)
                                    entries += RemoteEntry(name, entryPath, true, uri = StorageUri.folder(connectorId, entryPath))
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name.equals("contents", true)) {
                        inContents = false
                        // For the key "Music/song.mp3" the name is "song.mp3".
                        val name = key.removeSuffix("/").substringAfterLast('/')
                        // The folder's own marker object comes back as its own key, and that is not a file.
                        if (name.isNotBlank() && key != prefix && !key.endsWith("/")) {
                            val entryPath = StoragePath.join(relative, name)
                            entries += RemoteEntry(name, entryPath, false, size, parseIso(modified), uri = StorageUri.connector(connectorId, entryPath))
                        }
                    }
                }
                event = parser.next()
            }
            // Returns the entries of this page only; the caller gathers them across pages.
            return Page(entries, if (truncated) next else null)
        }

        /** Parses an ISO-8601 timestamp in UTC, dropping any fraction of a second; 0 when it can't. */
        internal fun parseIso(raw: String): Long {
            if (raw.isBlank()) return 0
            return try {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                // A fraction such as ".000Z" is cut off at the dot, and a value without one loses
                // only its trailing Z.
                format.parse(raw.substringBefore('.').removeSuffix("Z"))?.time ?: 0
            } catch (_: Throwable) {
                0
            }
        }
    }
}
