package io.torrara.kiosk.media

import android.content.Context
import android.util.Log
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.storage.StorageProviders
import io.torrara.kiosk.media.storage.StorageUri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads remote media ahead of time and plays it from local storage.
 *
 *  - A downloaded file is only ever used once it is COMPLETE. Partial files are written
 *    to a temporary name and renamed when finished, so an interrupted download cannot
 *    leave a half file under the final name.
 *  - Everything is bounded: files larger than [MediaSettings.streamAboveMb] are streamed
 *    but not cached, and the oldest cached files are evicted to stay inside the budget.
 */
object MediaCache {

    private const val TAG = "MediaCache"
    private const val DIR = "mediacache"

    /** Where a piece of media is in its life on this device. */
    enum class State { ABSENT, DOWNLOADING, READY, FAILED, STREAM }

    data class Entry(
        val key: String,
        val url: String,
        var state: State = State.ABSENT,
        var bytes: Long = 0,
        var total: Long = 0,
        var error: String = "",
        var lastCheckedAt: Long = 0,
        var etag: String = ""
    ) {
        /**
         * Multiplied before dividing to keep integer precision. 5 of 20 MiB gives 25; an unknown
         * total gives 0.
         */
        val progress: Int
            get() = if (total > 0) ((bytes * 100) / total).toInt() else 0
    }

    private val entries = ConcurrentHashMap<String, Entry>()
    /**
     * One thread runs downloads one after another in request order. As a daemon, it does not keep
     * the process alive.
     */
    private val downloads: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "media-cache").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    private fun dir(context: Context): File = File(context.cacheDir, DIR).apply { mkdirs() }

    /** Stable, short, filesystem-safe name for a URL. */
    fun keyFor(url: String): String {
        // 32 digest bytes become 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun fileFor(context: Context, url: String): File = File(dir(context), keyFor(url))

    /** Where a requested URL stands, discovered from disk if the app restarted meanwhile. */
    fun state(context: Context, url: String): Entry {
        val key = keyFor(url)
        val file = File(dir(context), key)
        val entry = entries.getOrPut(key) { Entry(key = key, url = url) }
        // A file under the final name only appears after the rename, so its presence means a
        // complete download. Touching the modified time makes eviction drop the least recently
        // used file first.
        if (file.isFile && entry.state != State.DOWNLOADING) {
            entry.state = State.READY
            entry.bytes = file.length()
            entry.total = file.length()
            file.setLastModified(System.currentTimeMillis())
        }
        return entry
    }

    /** Start downloading [url] if it is not already cached. Returns its current state. */
    fun request(context: Context, url: String): Entry {
        val entry = state(context, url)
        when (entry.state) {
            // ABSENT, FAILED and STREAM all start a fresh attempt. STREAM re-opens the source and
            // checks the size again.
            State.READY, State.DOWNLOADING -> return entry
            else -> {}
        }
        // Marked before queuing, so a repeated request returns early instead of queuing a second
        // download.
        entry.state = State.DOWNLOADING
        entry.error = ""
        // The queued task keeps only the application context, never a shorter-lived one.
        val appContext = context.applicationContext
        downloads.execute { download(appContext, url, entry) }
        return entry
    }

    private fun download(context: Context, url: String, entry: Entry) {
        val options = ConfigManager.loadConfig(context).media
        val target = File(dir(context), entry.key)
        val partial = File(dir(context), entry.key + ".part")

        try {
            openSource(context, url, entry).use { input ->
                if (entry.total > 0 && options.streamAboveMb > 0 &&
                    entry.total > options.streamAboveMb * 1024L * 1024L
                ) {
                    // Too large to be worth caching: stream it, do not store it.
                    input.close()
                    entry.state = State.STREAM
                    Log.i(TAG, "Too large to cache (${entry.total} bytes), streaming: $url")
                    return
                }

                // A length of 0 means the size is unknown. Asking for at least 1 byte still evicts
                // when the cache is already at or over budget.
                makeRoom(context, maxOf(entry.total, 1))

                // Throttled to the configured download rate.
                val kbps = options.downloadKbps
                val startedAt = System.currentTimeMillis()
                var total = 0L
                partial.outputStream().use { out ->
                    val buf = ByteArray(128 * 1024)
                    var read: Int
                    while (input.read(buf).also { read = it } > 0) {
                        out.write(buf, 0, read)
                        total += read
                        entry.bytes = total
                        if (kbps > 0) {
                            // Sleep enough to keep the average under the limit.
                            val allowedMs = (total * 1000L) / (kbps * 1024L)
                            val elapsed = System.currentTimeMillis() - startedAt
                            if (allowedMs > elapsed) Thread.sleep(allowedMs - elapsed)
                        }
                    }
                    out.flush()
                }

                // Only checked when the source announced a length. With an unknown length,
                // whatever arrived is accepted.
                if (entry.total > 0 && total != entry.total) {
                    partial.delete()
                    entry.state = State.FAILED
                    entry.error = "Incomplete download (${total} of ${entry.total} bytes)"
                    Log.w(TAG, "${entry.error}: $url")
                    return
                }

                if (!partial.renameTo(target)) {
                    // Fall back to a copy when the rename fails.
                    partial.copyTo(target, overwrite = true)
                    partial.delete()
                }
                entry.state = State.READY
                entry.bytes = total
                entry.total = total
                entry.lastCheckedAt = System.currentTimeMillis()
                Log.i(TAG, "Cached ${url} (${total} bytes)")
            }
        } catch (e: Exception) {
            // Any failure removes the partial file, so the next request starts from zero.
            partial.delete()
            entry.state = State.FAILED
            entry.error = e.message ?: "Download failed"
            Log.w(TAG, "Could not cache $url: ${entry.error}")
        }
    }

    /**
     * Open a media URL from either an HTTP server or a storage connector.
     * Connectors are addressed with a `connector:` URI.
     */
    private fun openSource(context: Context, url: String, entry: Entry) =
        if (url.startsWith("connector:")) {
            val resolved = resolveConnector(context, url)
                ?: throw IllegalArgumentException("No such storage connector")
            val (connector, path) = resolved
            val ref = StorageProviders.resolve(connector, path)
            StorageProviders.provider(connector.type).open(context, connector, ref)
        } else {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 30000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "TorraRa")
            }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Server answered ${connection.responseCode}").also { connection.disconnect() }
            }
            // An unknown length (-1) becomes 0, which turns off the size checks.
            entry.total = connection.contentLengthLong.coerceAtLeast(0L)
            entry.etag = connection.getHeaderField("ETag") ?: ""
            connection.inputStream
        }

    /** @return the connector and the path within it for a `connector:` URI, or null. */
    fun resolveConnector(context: Context, uri: String): Pair<StorageConnector, String>? {
        val parsed = StorageUri.parse(uri) ?: return null
        val connector = StorageProviders.connector(context, parsed.connectorId) ?: return null
        return connector to parsed.path
    }

    /** Remove oldest entries until [needed] bytes fit under the configured budget. */
    private fun makeRoom(context: Context, needed: Long) {
        val budget = ConfigManager.loadConfig(context).media.cacheBudgetMb * 1024L * 1024L
        // A budget of 0 or less means no limit.
        if (budget <= 0) return
        // .part files are skipped so the download in progress is never evicted. The single
        // download thread means at most one of them exists at a time.
        val files = dir(context).listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }
            ?.sortedBy { it.lastModified() }?.toMutableList() ?: return
        var used = files.sumOf { it.length() }
        // Stops when nothing is left to evict, even if the cache is still over budget.
        while (used + needed > budget && files.isNotEmpty()) {
            val victim = files.removeAt(0)
            used -= victim.length()
            // Dropping the entry makes state() rediscover the URL from disk, so it is not left
            // marked READY.
            entries.remove(victim.name)
            victim.delete()
            Log.i(TAG, "Evicted ${victim.name} to stay inside the cache budget")
        }
    }

    fun usedBytes(context: Context): Long =
        dir(context).listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Remove everything. */
    fun clear(context: Context): Int {
        val files = dir(context).listFiles()?.filter { it.isFile }.orEmpty()
        files.forEach { it.delete() }
        entries.clear()
        return files.size
    }

    /** Start downloading these URLs in the background, skipping ones already held. */
    fun warm(context: Context, urls: List<String>) {
        // Duplicates are dropped, and any scheme other than http, https or connector: is ignored.
        urls.distinct()
            .filter { it.startsWith("http://") || it.startsWith("https://") || it.startsWith("connector:") }
            .forEach { request(context, it) }
    }
}
