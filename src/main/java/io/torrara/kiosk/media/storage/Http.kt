package io.torrara.kiosk.media.storage

import io.torrara.kiosk.StorageConnector
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone

/**
 * Helpers for HTTP-based providers: path encoding, the Basic-auth header, turning response codes
 * into readable errors, date parsing, and copying streams while counting bytes.
 */
internal object Http {

    const val TIMEOUT_MS = 15_000

    /** Size of the copy buffer used by [pump], in bytes. */
    const val BUFFER = 128 * 1024

    /**
     * Encodes [path] for a URL, segment by segment, with a leading slash. Returns an empty string
     * when there is nothing left to encode.
     */
    fun encodePath(path: String): String =
        path.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/", prefix = "/") { encodeSegment(it) }
            .let { if (it == "/") "" else it }

    /**
     * Encodes one path segment. [URLEncoder] turns a space into `+`, which is replaced here by `%20`.
     */
    fun encodeSegment(segment: String): String =
        URLEncoder.encode(segment, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")

    /** Decodes a path from a server, the inverse of [encodePath]: a `+` stays a plus sign. */
    fun decodePath(href: String): String =
        runCatching { URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") }.getOrDefault(href)

    /**
     * The body of a ranged GET from [offset]. A server that ignores Range answers 200 with the whole
     * file, so the bytes before the offset are skipped.
     */
    fun body(connection: HttpURLConnection, offset: Long): InputStream =
        connection.inputStream.also { if (offset > 0 && connection.responseCode != 206) it.skip(offset) }

    /**
     * Sets a method that [HttpURLConnection.setRequestMethod] refuses (PROPFIND, MKCOL, MOVE, COPY)
     * through its protected `method` field; the JVM needs `--add-opens java.base/java.net=ALL-UNNAMED`.
     */
    fun method(connection: HttpURLConnection, method: String) =
        HttpURLConnection::class.java.getDeclaredField("method").apply { isAccessible = true }.set(connection, method)

    /**
     * The Basic-auth header, or null when the connector needs none. Blank credentials mean anonymous
     * access.
     */
    fun auth(connector: StorageConnector): String? {
        if (connector.username.isBlank() && connector.password.isBlank()) return null
        val token = Base64.getEncoder().encodeToString(
            "${connector.username}:${connector.password}".toByteArray(Charsets.UTF_8),
        )
        return "Basic $token"
    }

    /**
     * Turns a non-success response into a message a person can act on, instead of a bare code.
     */
    fun check(code: Int, path: String) {
        if (code in 200..299) return
        throw StorageException(
            when (code) {
                401, 403 -> "Rejected the username or password"
                404 -> "Nothing at $path on the server"
                409 -> "The folder above $path does not exist"
                507 -> "The server is out of space"
                else -> "The server answered $code for $path"
            },
        )
    }

    /**
     * Never throws: a blank or unreadable date gives 0.
     */
    fun parseDate(raw: String): Long {
        if (raw.isBlank()) return 0
        return runCatching {
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(raw)?.time
        }.getOrNull() ?: 0
    }

    /**
     * Copies one stream into another, reporting the running total after each chunk.
     */
    fun pump(from: InputStream, to: OutputStream, onBytes: ((Long) -> Unit)? = null): Long {
        val buffer = ByteArray(BUFFER)
        var total = 0L
        while (true) {
            val read = from.read(buffer)
            if (read < 0) break
            to.write(buffer, 0, read)
            total += read
            onBytes?.invoke(total)
        }
        to.flush()
        return total
    }
}
