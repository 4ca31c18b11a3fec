package io.torrara.kiosk.media

import android.content.Context
import android.graphics.BitmapFactory
import io.torrara.kiosk.ConfigStore
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

/**
 * The panel's own media library. Files live under the app's files directory as `<id>.<ext>`;
 * the catalogue (name, kind, folder, tags, ...) is kept in [ConfigStore]'s media table.
 */
object MediaLibrary {

    private const val DIR = "media"

    /** A catalogue row, as the API returns it. */
    typealias MediaItem = ConfigStore.MediaRow

    private val MIME_TYPES = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "avif" to "image/avif", "bmp" to "image/bmp", "svg" to "image/svg+xml",
        "ico" to "image/x-icon",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "webm" to "video/webm", "3gp" to "video/3gpp",
        "mkv" to "video/x-matroska", "mov" to "video/quicktime",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg",
        "oga" to "audio/ogg", "wav" to "audio/wav", "flac" to "audio/flac", "opus" to "audio/opus",
        "ttf" to "font/ttf", "otf" to "font/otf", "woff" to "font/woff", "woff2" to "font/woff2",
        "html" to "text/html", "htm" to "text/html", "css" to "text/css", "js" to "text/javascript",
        "mjs" to "text/javascript", "json" to "application/json", "txt" to "text/plain",
        "xml" to "application/xml", "wasm" to "application/wasm", "pdf" to "application/pdf",
    )
    private val FONT_EXTENSIONS = setOf("ttf", "otf", "woff", "woff2")

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    private fun store(context: Context) = ConfigStore.get(context)

    /** The type for a file name, by its extension; unknown ones are plain bytes. */
    fun mimeFromName(name: String): String =
        MIME_TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    /** image, video, audio, font, or other. */
    fun kindOf(mime: String, name: String): String = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        mime.startsWith("font/") || name.substringAfterLast('.', "").lowercase() in FONT_EXTENSIONS -> "font"
        else -> "other"
    }

    fun list(context: Context): List<MediaItem> = store(context).mediaAll()

    fun find(context: Context, id: String): MediaItem? = list(context).firstOrNull { it.id == id }

    /** The stored file for [id], found on disk (so a file without a row is still served), or null. */
    fun file(context: Context, id: String): File? =
        dir(context).listFiles()?.firstOrNull { it.isFile && it.nameWithoutExtension == id }

    /** Catalogued items whose file is gone. */
    fun missing(context: Context): List<MediaItem> {
        val present = dir(context).listFiles()?.map { it.nameWithoutExtension }.orEmpty().toSet()
        return list(context).filter { it.id !in present }
    }

    /** Folder rows plus every folder an item sits in; the root ("") is not listed. */
    fun folders(context: Context): List<String> =
        (store(context).mediaFolders() + list(context).map { it.folder })
            .filter { it.isNotEmpty() }.distinct().sorted()

    /** Every tag in use; an item's tags are one comma-separated string. */
    fun tags(context: Context): List<String> =
        list(context).flatMap { it.tags.split(',') }.map { it.trim() }
            .filter { it.isNotEmpty() }.distinct().sorted()

    /**
     * Store [input] under a new id and catalogue it. Content already in the library (same
     * sha256) is not stored twice: the existing item comes back, with its file if that was gone.
     */
    fun add(
        context: Context, name: String, mime: String, input: InputStream,
        folder: String = "", tags: String = "",
    ): MediaItem {
        val temp = File.createTempFile("upload", null, context.cacheDir)
        try {
            temp.outputStream().use { input.copyTo(it) }
            val sha = sha256(temp)
            synchronized(this) {
                val known = list(context).firstOrNull { it.sha256 == sha }
                if (known != null && file(context, known.id) != null) return known
                // New content gets a new id; a known item whose file was gone gets it back.
                val id = known?.id ?: UUID.randomUUID().toString()
                val target = File(dir(context), fileName(id, known?.name ?: name))
                if (!temp.renameTo(target)) temp.copyTo(target, overwrite = true)
                if (known != null) return known
                val type = mime.ifBlank { mimeFromName(name) }
                val item = describe(target, id, name, type, sha, System.currentTimeMillis(),
                    folder.trim('/'), tags)
                store(context).mediaPut(item)
                return item
            }
        } finally {
            temp.delete()
        }
    }

    /** Rename and/or move an item; a blank name keeps the old one, null folder or tags keep theirs. */
    fun rename(context: Context, id: String, name: String, folder: String? = null, tags: String? = null): MediaItem? {
        val item = find(context, id) ?: return null
        val updated = item.copy(
            name = name.ifBlank { item.name },
            folder = folder?.trim('/') ?: item.folder,
            tags = tags ?: item.tags,
        )
        store(context).mediaPut(updated)
        return updated
    }

    /** Remove the row and the file; false when neither existed. */
    fun delete(context: Context, id: String): Boolean {
        val removedFile = file(context, id)?.delete() == true
        return store(context).mediaDelete(id) or removedFile
    }

    /**
     * Rebuild the catalogue from the files on disk: a known file keeps its row (with its size
     * refreshed), a file without one gets a new row, and rows whose file is gone stay listed as
     * missing. Returns how many files were found.
     */
    fun reindex(context: Context): Int {
        val known = list(context).associateBy { it.id }
        val files = dir(context).listFiles()?.filter { it.isFile }.orEmpty()
        val found = files.map { file ->
            val id = file.nameWithoutExtension
            known[id]?.copy(sizeBytes = file.length()) ?: describe(
                file, id, file.name, mimeFromName(file.name), sha256(file), file.lastModified(), "", "",
            )
        }
        val foundIds = found.map { it.id }.toSet()
        store(context).mediaReplaceAll(found + known.values.filter { it.id !in foundIds })
        return found.size
    }

    /** The catalogue, as a backup carries it. */
    fun index(context: Context): List<MediaItem> = list(context)

    /** Replace the catalogue with a backup's rows. */
    fun replaceIndex(context: Context, items: List<MediaItem>) = store(context).mediaReplaceAll(items)

    private fun fileName(id: String, name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }
        return if (ext.isEmpty()) id else "$id.$ext"
    }

    private fun describe(
        file: File, id: String, name: String, mime: String, sha: String, addedAt: Long,
        folder: String, tags: String,
    ): MediaItem {
        val kind = kindOf(mime, name)
        // Only an image's size is read; 0 where it cannot be.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (kind == "image") BitmapFactory.decodeFile(file.path, bounds)
        return MediaItem(
            id = id, name = name, mime = mime, kind = kind, sizeBytes = file.length(),
            addedAt = addedAt, width = bounds.outWidth.coerceAtLeast(0),
            height = bounds.outHeight.coerceAtLeast(0), durationMs = 0, sha256 = sha,
            folder = folder, tags = tags,
        )
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
