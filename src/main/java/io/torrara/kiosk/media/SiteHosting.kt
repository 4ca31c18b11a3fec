package io.torrara.kiosk.media

import android.content.Context
import android.util.Log

import com.google.gson.JsonParser

import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.HostedSite

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

import kotlin.io.copyRecursively
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.walkTopDown

/**
 * Hosting for ZIP files of web pages.
 *
 * The panel serves files. It does not run npm, does not start Vite and does not
 * execute a project's own server. A project that needs a Node process behind it
 * cannot be hosted on a tablet, and the detector says so instead of trying.
 */
object SiteHosting {

    private const val TAG = "SiteHosting"
    private const val DIR = "sites"

    /** No archive unpacks past 512 MB or 20 000 files. */
    private const val MAX_TOTAL_BYTES = 512L * 1024 * 1024
    private const val MAX_ENTRIES = 20_000

    private fun root(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    fun dirFor(context: Context, id: String): File = File(root(context), id)

    /**
     * Unpacks an archive to the site folder. Replaces whatever was there.
     * Returns what was found inside and how the panel will serve it.
     */
    fun install(context: Context, id: String, stream: InputStream): HostedSite {
        val target = dirFor(context, id)

        // Unpack into a temporary folder and swap it in. A half-unpacked page
        // is worse than none.
        val staging = File(root(context), "$id.incoming").apply {
            // This clears leftovers from an earlier install of the same id that stopped partway.
            deleteRecursively()
            mkdirs()
        }

        // The trailing separator makes the prefix test reject a sibling folder whose name merely
        // starts with the same text, such as "id.incoming2".
        val stagingRoot = staging.canonicalPath + File.separator
        var entriesCount = 0
        var totalBytes = 0L

        ZipInputStream(stream.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entriesCount++
                if (entriesCount > MAX_ENTRIES) {
                    error("Too many files in the archive")
                }

                val out = File(staging, entry.name)
                // A directory entry like "./" resolves to the staging folder itself. Adding the
                // separator lets that pass the check, while ".." still fails it.
                val outPath = out.canonicalPath +
                        if (entry.isDirectory) File.separator else ""
                if (!outPath.startsWith(stagingRoot)) {
                    throw SecurityException("Archive entry escapes its folder: ${entry.name}")
                }

                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { fileStream ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = zip.read(buffer)
                            // Reading returns -1 at the end of the current entry, so this ends one
                            // file, not the archive.
                            if (read <= 0) break
                            // The total counts across all entries and is checked before writing,
                            // so the chunk that crosses the limit never reaches disk.
                            totalBytes += read
                            if (totalBytes > MAX_TOTAL_BYTES) {
                                error("Archive is larger than 512 MB unpacked")
                            }
                            fileStream.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }

        // Many builds zip with one container folder inside. Step into it.
        val contents = staging.listFiles()?.toList().orEmpty()
        // A lone wrapper folder becomes the site root. Its files are then addressed without the
        // wrapper's name.
        val siteRoot = if (contents.size == 1 && contents[0].isDirectory) contents[0] else staging

        // Detection runs on siteRoot before the move, so the relative entry stays valid once
        // siteRoot becomes the target.
        val detected = detect(siteRoot)

        // renameTo cannot replace a non-empty folder, so the old site must go first.
        target.deleteRecursively()
        if (!siteRoot.renameTo(target)) {
            // renameTo fails across filesystems. Copy instead.
            siteRoot.copyRecursively(target, overwrite = true)
        }
        // This removes the now-empty wrapper, or the copied source when the rename failed.
        staging.deleteRecursively()

        Log.i(TAG, "Installed site $id: ${detected.kind}, entry ${detected.entry}, $entriesCount files")
        return HostedSite(
            id = id,
            entry = detected.entry,
            kind = detected.kind,
            note = detected.note,
            sizeBytes = sizeOf(target),
            fileCount = entriesCount,
            updatedAt = System.currentTimeMillis()
        )
    }

    /** Downloads the archive from a URL and unpacks it in one step. */
    fun installFromUrl(context: Context, id: String, url: String): HostedSite {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "TorraRa")
            setRequestProperty("Accept", "application/zip, application/octet-stream")
        }
        if (connection.responseCode !in 200..299) {
            error("The archive server answered ${connection.responseCode}")
        }
        return connection.inputStream.use { install(context, id, it) }
    }

    data class Detected(val entry: String, val kind: String, val note: String)

    /**
     * Reads what is in the archive. Works on a plain folder too and changes
     * nothing on disk.
     */
    fun detect(base: File): Detected {
        val rootIndex = File(base, "index.html")
        val packageJson = File(base, "package.json")

        // A build output makes priority: Vite, webpack and company put the
        // finished page in one of these folders.
        val buildOutputs = listOf("dist", "build", "out", "public", "_site", ".output/public")
            .map { File(base, it) }
        /**
         * List order sets priority. A project with both dist/ and build/ is served from dist/.
         */
        val buildOutput = buildOutputs.firstOrNull { File(it, "index.html").isFile }

        return when {
            buildOutput != null -> Detected(
                entry = base.toURI().relativize(File(buildOutput, "index.html").toURI()).path,
                kind = if (packageJson.isFile) "node-built" else "static",
                note = if (packageJson.isFile)
                    "Serving the build output in ${buildOutput.name}/. The project's own server is not run."
                else ""
            )

            rootIndex.isFile -> Detected("index.html", "static", "")

            packageJson.isFile -> {
                // Malformed JSON or a non-object root yields null here, and the generic server
                // note is used.
                val scripts = runCatching {
                    JsonParser.parseString(packageJson.readText())
                        .asJsonObject.getAsJsonObject("scripts")
                }.getOrNull()
                // Gson keeps the key order of the file, so whichever of the two appears first is
                // named.
                val buildScript = scripts?.keySet()?.firstOrNull { it == "build" || it == "generate" }
                Detected(
                    entry = "",
                    kind = "node-server",
                    note = if (buildScript != null)
                        "This project has no build output. Run `npm run $buildScript` and upload the result."
                    else
                        "This project looks like a server application. The panel serves files; it cannot run Node."
                )
            }

            else -> {
                // Any HTML file within two levels of the archive root.
                val first = base.walkTopDown().maxDepth(2)
                    .firstOrNull { it.extension == "html" }
                if (first != null) {
                    Detected(base.toURI().relativize(first.toURI()).path, "static", "")
                } else {
                    Detected("", "unknown", "No index.html was found in the archive.")
                }
            }
        }
    }

    fun delete(context: Context, id: String): Boolean = dirFor(context, id).deleteRecursively()

    fun sizeOf(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Translates a URL path into a real file of this site.
     *
     * Escaping the site folder through `..` is impossible here: the result is
     * canonicalized and checked against the site root.
     */
    fun resolve(context: Context, id: String, path: String): File? {
        // Only sites present in the config are served. Unpacking alone does not make a site
        // reachable.
        val site = ConfigManager.loadConfig(context).media.sites
            .firstOrNull { it.id == id } ?: return null
        val root = dirFor(context, id)
        if (!root.isDirectory) return null

        // Trimming slashes keeps the path relative to root, so "/app/" becomes "app".
        val clean = path.trim('/').ifBlank { site.entry.ifBlank { "index.html" } }

        // The entry page is served at the site's root, so the files beside it are addressed from there too.
        val beside = File(File(root, site.entry.ifBlank { "index.html" }).parentFile, clean)
        val candidate = if (beside.exists()) beside else File(root, clean)
        val rootPath = root.canonicalPath + File.separator
        // The path is canonicalized, so a request for "." or one that resolves to root itself also
        // fails this check.
        if (!candidate.canonicalPath.startsWith(rootPath)) return null

        // A directory without index.html returns null and gets no SPA fallback.
        if (candidate.isDirectory) {
            val index = File(candidate, "index.html")
            return index.takeIf { it.isFile }
        }
        if (candidate.isFile) return candidate

        // SPA: everything that is not an existing file goes to the entry page,
        // so the client-side router can parse the address.
        if (site.spaFallback && '.' !in clean) {
            val entry = File(root, site.entry.ifBlank { "index.html" })
            if (entry.isFile && entry.canonicalPath.startsWith(rootPath)) return entry
        }
        return null
    }
}
