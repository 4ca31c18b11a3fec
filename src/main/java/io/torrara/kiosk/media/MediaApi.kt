/*
 * Serves the panel's HTTP media API on NanoHTTPD. It covers the library catalogue and uploads,
 * byte-range file serving, storage connectors and directory browsing, playlists and their playback
 * URLs, hosted HTML sites, and cache status. Each handler reads query parameters or a JSON body,
 * works through MediaLibrary, ConfigManager, StorageProviders, ListingCache, MediaCache or
 * SiteHosting, and answers with JSON from ok or fail. Every config change goes through
 * ConfigManager.update, and a successful change is followed by a package-local CONFIG_CHANGED
 * broadcast. Connector sources are streamed through signed addresses: playbackUrl signs them with
 * a key that signingKey creates in the config on first use, and stream verifies them.
 */
package io.torrara.kiosk.media

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.MediaPlaylist
import io.torrara.kiosk.PlaylistItem
import io.torrara.kiosk.RequestBody
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.storage.Capabilities
import io.torrara.kiosk.media.storage.ListingCache
import io.torrara.kiosk.media.storage.MediaRefs
import io.torrara.kiosk.media.storage.MediaTicket
import io.torrara.kiosk.media.storage.StorageProviders
import io.torrara.kiosk.media.storage.StorageUri
import java.io.FileInputStream
import java.net.URLEncoder

/**
 * Holds no state of its own. Every handler reloads the config or library it needs, so consecutive
 * calls see each other's saved changes.
 */
object MediaApi {
    private const val TAG = "MediaApi"
    /**
     * MAX_CLIPS is checked against the clip count when a playlist is saved. MAX_PLAYLISTS only
     * stops new playlists: an existing id can still be replaced when the limit is reached.
     */
    private const val MAX_CLIPS = 500
    private const val MAX_PLAYLISTS = 100

    /**
     * Every JSON reply uses a fixed length with type application/json; the status defaults to 200.
     */
    private fun json(body: String, status: Response.Status = Response.Status.OK): Response =
        newFixedLengthResponse(status, "application/json", body)

    private fun ok(payload: Any?): Response = json(Gson().toJson(payload))

    /**
     * Errors always have the shape {"error": message}, with 400 unless the caller picks another
     * status.
     */
    private fun fail(message: String, status: Response.Status = Response.Status.BAD_REQUEST): Response =
        json(Gson().toJson(mapOf("error" to message)), status)

    /**
     * RequestBody.parse puts the raw request body under "postData". A missing body, or JSON that
     * is not an object, gives an empty map. Gson decodes every JSON number as a Double here, which
     * is why callers read numbers through `as? Number` and toInt.
     */
    private fun body(session: IHTTPSession): Map<String, Any?> {
        val raw = RequestBody.parse(session)["postData"] ?: return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return Gson().fromJson(raw, Map::class.java) as? Map<String, Any?> ?: emptyMap()
    }

    /**
     * Takes the first value of a query parameter, or "" when it is absent, so callers supply
     * defaults with ifBlank.
     */
    private fun query(session: IHTTPSession, name: String): String =
        session.parameters[name]?.firstOrNull().orEmpty()

    // -- Library ------------------------------------------------------

    /** The whole catalogue plus storage and cache usage. */
    fun list(context: Context): Response {
        // The catalogue is read twice: once for all items and once more below to pick out the
        // fonts.
        val items = MediaLibrary.list(context)
        val missing = MediaLibrary.missing(context)
        val media = ConfigManager.loadConfig(context).media
        val fonts = MediaLibrary.list(context).filter { it.kind == "font" }
        // usedBytes sums library item sizes only. cacheBudgetBytes converts the megabyte setting,
        // so 256 becomes 268435456.
        return ok(
            mapOf(
                "items" to items,
                "folders" to MediaLibrary.folders(context),
                "tags" to MediaLibrary.tags(context),
                "fonts" to fonts,
                "usedBytes" to items.sumOf { it.sizeBytes },
                "cacheBytes" to MediaCache.usedBytes(context),
                "cacheBudgetBytes" to media.cacheBudgetMb * 1024L * 1024L,
                "freeBytes" to context.filesDir.freeSpace,
                "missing" to missing
            )
        )
    }

    /**
     * Upload files as multipart. NanoHTTPD writes each part to a temp file
     * and hands back a map of field name to temp path; the field's parameter
     * carries the original file name.
     */
    fun upload(context: Context, session: IHTTPSession): Response {
        // Every step sits inside the try, so any exception becomes a 400 carrying the exception
        // message.
        return try {
            val files = RequestBody.parse(session)
            val folder = session.parameters["folder"]?.firstOrNull().orEmpty()
            val tags = session.parameters["tags"]?.firstOrNull().orEmpty()
            val added = mutableListOf<MediaLibrary.MediaItem>()
            // Apart from "postData", each entry maps a multipart field name to the temp file that
            // holds that part.
            for ((field, tempPath) in files) {
                if (field == "postData") continue
                val temp = java.io.File(tempPath)
                // Parts whose temp file is missing or empty are skipped without an error.
                if (!temp.isFile || temp.length() == 0L) continue
                // A blank or missing file name falls back to "upload-" plus the current
                // milliseconds.
                val name = session.parameters[field]?.firstOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "upload-${System.currentTimeMillis()}"
                // `use` closes the temp file stream even when MediaLibrary.add throws.
                FileInputStream(temp).use { input ->
                    added += MediaLibrary.add(
                        context, name, MediaLibrary.mimeFromName(name), input,
                        folder, tags
                    )
                }
            }
            // 400 when every part was skipped. In that case no broadcast is sent.
            if (added.isEmpty()) return fail("No file was received")
            notifyChanged(context)
            ok(mapOf("success" to true, "items" to added))
        } catch (e: Exception) {
            Log.w(TAG, "Upload failed", e)
            fail(e.message ?: "Upload failed")
        }
    }

    fun update(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        // The id is required. A missing name is passed as "", while a missing folder or tags is
        // passed as null, and MediaLibrary.rename decides what each means. A null result becomes
        // 404.
        val id = body["id"]?.toString().orEmpty()
        if (id.isBlank()) return fail("No item given")
        val item = MediaLibrary.rename(
            context, id, body["name"]?.toString().orEmpty(),
            body["folder"]?.toString(), body["tags"]?.toString()
        ) ?: return fail("No such item", Response.Status.NOT_FOUND)
        notifyChanged(context)
        return ok(mapOf("success" to true, "item" to item))
    }

    /**
     * Deleting an item that is still referenced is refused with a conflict
     * listing its users, unless the caller sets `force`.
     */
    fun delete(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        val id = body["id"]?.toString().orEmpty()
        // Only a JSON boolean true forces the delete; the string "true" does not.
        val force = body["force"] == true
        if (id.isBlank()) return fail("No item given")
        // References are looked up by the "media:<id>" form, the same source form that playbackUrl
        // serves from /media/.
        val usedBy = MediaRefs.usersOfUri(context, "media:$id")
        if (usedBy.isNotEmpty() && !force) {
            // The 409 body adds the usedBy list so the caller can show what still uses the item.
            return json(
                Gson().toJson(mapOf("error" to "In use", "usedBy" to usedBy)),
                Response.Status.CONFLICT
            )
        }
        if (!MediaLibrary.delete(context, id)) return fail("No such item", Response.Status.NOT_FOUND)
        notifyChanged(context)
        return ok(mapOf("success" to true))
    }

    /** Rebuild the catalogue from disk. */
    fun reindex(context: Context): Response {
        // The count that MediaLibrary.reindex returns goes to the client unchanged.
        val found = MediaLibrary.reindex(context)
        notifyChanged(context)
        return ok(mapOf("success" to true, "count" to found))
    }

    /** Serve a stored file with Range support. */
    fun serve(context: Context, session: IHTTPSession, id: String): Response {
        val item = MediaLibrary.find(context, id)
        // Only the file has to exist. If the catalogue has no entry for it, the mime type is
        // guessed from the file name.
        val file = MediaLibrary.file(context, id)
            ?: return fail("No such file", Response.Status.NOT_FOUND)
        val mime = item?.mime ?: MediaLibrary.mimeFromName(file.name)
        return serveFile(session, file, mime)
    }

    fun serveCached(context: Context, session: IHTTPSession, key: String): Response {
        // The key is joined to the cache directory.
        val base = java.io.File(context.cacheDir, "mediacache")
        val file = java.io.File(base, key)
        // The canonical path must lie strictly below the cache directory, so a key such as "../x",
        // or an empty key that names the directory itself, gets 404.
        if (!file.canonicalPath.startsWith(base.canonicalPath + java.io.File.separator)) {
            return fail("Not cached", Response.Status.NOT_FOUND)
        }
        if (!file.isFile) return fail("Not cached", Response.Status.NOT_FOUND)
        return serveFile(session, file, MediaLibrary.mimeFromName(file.name))
    }

    /** Honour `Range: bytes=a-b`; only the first range of a list is served. */
    private fun serveFile(session: IHTTPSession, file: java.io.File, mime: String): Response {
        val total = file.length()
        // NanoHTTPD stores header names in lower case, so "range" matches any spelling the client
        // sends. A header that does not start with "bytes=" is ignored, and the whole file is
        // sent.
        val range = session.headers["range"]
        if (range != null && range.startsWith("bytes=")) {
            // Everything after the first comma is dropped, so "bytes=0-9,20-29" serves only 0-9.
            val spec = range.removePrefix("bytes=").substringBefore(',')
            // A suffix such as "bytes=-100" asks for the last 100 bytes, 900-999 of a 1000-byte file.
            val suffix = spec.startsWith('-')
            // In the suffix form, an unreadable count makes `from` 0, and a count larger than the
            // file is clamped to 0. Otherwise a missing start is read as 0.
            val from = if (suffix) (total - (spec.drop(1).toLongOrNull() ?: total)).coerceAtLeast(0L)
                else spec.substringBefore('-').toLongOrNull() ?: 0L
            // An open end such as "bytes=500-" on a 1000-byte file gives 500-999. An end past the
            // file is clamped, so "bytes=200-5000" gives 200-999.
            val to = (if (suffix) null else spec.substringAfter('-', "").toLongOrNull())
                ?.coerceAtMost(total - 1) ?: (total - 1)
            // A start past the end, or an inverted range, falls through to 416. So does any range
            // on an empty file, because `to` is then -1.
            if (from <= to && from < total) {
                // The stream is positioned before it is handed over, and the fixed length stops
                // sending after `length` bytes. For 500-999 that is 500 bytes.
                val stream = FileInputStream(file)
                stream.channel.position(from)
                val length = to - from + 1
                return newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, stream, length)
                    .apply {
                        addHeader("Accept-Ranges", "bytes")
                        addHeader("Content-Range", "bytes $from-$to/$total")
                    }
            }
            return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mime, "")
                .apply { addHeader("Content-Range", "bytes */$total") }
        }
        // Without a usable Range header, the whole file goes out with 200 and advertises range
        // support.
        return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), total)
            .apply { addHeader("Accept-Ranges", "bytes") }
    }

    // -- Connectors ----------------------------------------------------

    /** Credentials are write-only: the UI shows *that* a password is set. */
    fun listConnectors(context: Context): Response {
        val config = ConfigManager.loadConfig(context)
        // Neither password nor privateKey is ever sent. Only hasPassword and hasPrivateKey say
        // whether one is stored.
        val connectors = config.media.connectors.map { c ->
            mapOf(
                "id" to c.id,
                "name" to c.name,
                "type" to c.type,
                "url" to c.url,
                "username" to c.username,
                "basePath" to c.basePath,
                "pollMinutes" to c.pollMinutes,
                "enabled" to c.enabled,
                "port" to c.port,
                "region" to c.region,
                "bucket" to c.bucket,
                "pathStyle" to c.pathStyle,
                "hostKey" to c.hostKey,
                "hasPassword" to c.password.isNotBlank(),
                "hasPrivateKey" to c.privateKey.isNotBlank(),
                "capabilities" to capabilityMap(c)
            )
        }
        // The `!!` requires StorageProviders to always know a connector with the id "local"; it is
        // listed apart from the configured ones.
        val localConnector = StorageProviders.connector(context, "local")!!
        return ok(
            mapOf(
                "connectors" to connectors,
                "local" to mapOf(
                    "id" to "local",
                    "name" to "This panel",
                    "type" to "local",
                    "capabilities" to capabilityMap(localConnector)
                )
            )
        )
    }

    fun saveConnector(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        // A missing or blank id creates a new connector with the id "sc-" plus the current
        // milliseconds. That id is returned so the client can address it later.
        val id = body["id"]?.toString().orEmpty().ifBlank { "sc-${System.currentTimeMillis()}" }
        ConfigManager.update(context) { config ->
            val connector = config.media.connectors.find { it.id == id }
                ?: StorageConnector(id = id).also { config.media.connectors += it }
            // A blank name or type keeps the stored value, while url and username are overwritten
            // by any string the body sends, even an empty one.
            connector.name = body["name"]?.toString()?.takeIf { it.isNotBlank() } ?: connector.name
            connector.type = body["type"]?.toString()?.takeIf { it.isNotBlank() } ?: connector.type
            connector.url = body["url"]?.toString() ?: connector.url
            connector.username = body["username"]?.toString() ?: connector.username
            // Blank password means "keep the stored one", never "wipe it".
            (body["password"] as? String)?.takeIf { it.isNotBlank() }?.let { connector.password = it }
            // A blank basePath becomes "/". A missing basePath keeps the stored one.
            connector.basePath = body["basePath"]?.toString()?.ifBlank { "/" } ?: connector.basePath
            (body["pollMinutes"] as? Number)?.let { connector.pollMinutes = it.toInt() }
            (body["enabled"] as? Boolean)?.let { connector.enabled = it }
            (body["port"] as? Number)?.let { connector.port = it.toInt() }
            // region, bucket and hostKey are overwritten whenever present, empty strings included,
            // unlike the secrets below.
            body["region"]?.toString()?.let { connector.region = it }
            body["bucket"]?.toString()?.let { connector.bucket = it }
            (body["pathStyle"] as? Boolean)?.let { connector.pathStyle = it }
            body["hostKey"]?.toString()?.let { connector.hostKey = it }
            (body["privateKey"] as? String)?.takeIf { it.isNotBlank() }?.let { connector.privateKey = it }
        }
        // Cached listings for this id are dropped, so later browsing does not reuse results
        // fetched with the old settings.
        ListingCache.invalidateConnector(id)
        notifyChanged(context)
        return ok(mapOf("success" to true, "id" to id))
    }

    fun deleteConnector(context: Context, session: IHTTPSession): Response {
        val id = body(session)["id"]?.toString().orEmpty()
        // ConfigManager.update returns the lambda's result, here whether removeAll matched
        // anything.
        val removed = ConfigManager.update(context) { config ->
            config.media.connectors.removeAll { it.id == id }
        }
        // The listing cache is cleared even when no connector matched. The reply is still 200,
        // with success false.
        ListingCache.invalidateConnector(id)
        if (removed) notifyChanged(context)
        return ok(mapOf("success" to removed))
    }

    /** Blank password reuses the stored one, same rule as [saveConnector]. */
    fun testConnector(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        // The stored connector with the same id supplies the secrets and the other fallbacks, so a
        // saved connector can be tested without typing its password again.
        val stored = ConfigManager.loadConfig(context).media.connectors
            .find { it.id == body["id"]?.toString() }
        // Only name, url and username come from the body alone, and are "" when absent. type falls
        // back to the stored type, then "webdav". enabled is forced on for the test. Nothing here
        // is saved.
        val connector = StorageConnector(
            id = body["id"]?.toString().orEmpty(),
            name = body["name"]?.toString().orEmpty(),
            type = body["type"]?.toString()?.takeIf { it.isNotBlank() } ?: stored?.type ?: "webdav",
            url = body["url"]?.toString().orEmpty(),
            username = body["username"]?.toString().orEmpty(),
            password = (body["password"] as? String)?.takeIf { it.isNotBlank() }
                ?: stored?.password.orEmpty(),
            basePath = body["basePath"]?.toString()?.ifBlank { "/" } ?: "/",
            enabled = true,
            port = (body["port"] as? Number)?.toInt() ?: stored?.port ?: 0,
            region = body["region"]?.toString() ?: stored?.region.orEmpty(),
            bucket = body["bucket"]?.toString() ?: stored?.bucket.orEmpty(),
            pathStyle = (body["pathStyle"] as? Boolean) ?: stored?.pathStyle ?: false,
            hostKey = body["hostKey"]?.toString() ?: stored?.hostKey.orEmpty(),
            privateKey = (body["privateKey"] as? String)?.takeIf { it.isNotBlank() }
                ?: stored?.privateKey.orEmpty()
        )
        return try {
            // A failed test still answers 200, with success false and the exception message, so
            // the UI handles both outcomes the same way.
            val message = StorageProviders.provider(connector.type).test(context, connector)
            ok(mapOf("success" to true, "message" to message, "capabilities" to capabilityMap(connector)))
        } catch (e: Exception) {
            ok(mapOf("success" to false, "message" to (e.message ?: "Could not connect")))
        }
    }

    /** What the connector's provider supports; everything off if that cannot be read. */
    private fun capabilityMap(connector: StorageConnector): Map<String, Any?> {
        // An unknown type or a throwing capabilities call falls back to the default Capabilities
        // instead of failing the whole listing.
        val caps = runCatching { StorageProviders.provider(connector.type).capabilities(connector) }
            .getOrDefault(Capabilities())
        // move and copy are derived through moveable() and copyable(); the other flags are read
        // directly.
        return mapOf(
            "list" to caps.list,
            "read" to caps.read,
            "write" to caps.write,
            "delete" to caps.delete,
            "mkdir" to caps.mkdir,
            "rename" to caps.rename,
            "move" to caps.moveable(),
            "copy" to caps.copyable(),
            "realDirectories" to caps.realDirectories,
            "maxUploadBytes" to caps.maxUploadBytes
        )
    }

    /**
     * List one directory through the listing cache.
     * `?refresh=1` asks the cache for a fresh listing.
     */
    fun browse(context: Context, session: IHTTPSession): Response {
        // With no parameters, the root "/" of the local connector is listed.
        val connectorId = query(session, "connector").ifBlank { "local" }
        val path = query(session, "path").ifBlank { "/" }
        val force = query(session, "refresh") == "1"
        val connector = StorageProviders.connector(context, connectorId)
            ?: return fail("No such connector", Response.Status.NOT_FOUND)
        return try {
            // resolve can throw SecurityException for a path it does not allow. That case becomes
            // 403, and any other failure becomes 400.
            val reference = StorageProviders.resolve(connector, path)
            val listing = ListingCache.browse(context, connector, reference, force)
            val entries = listing.entries.map { entry ->
                val uri = entry.uri.ifBlank { StorageUri.connector(connectorId, entry.path) }
                mapOf(
                    "name" to entry.name,
                    "path" to entry.path,
                    "directory" to entry.isDirectory,
                    "sizeBytes" to entry.sizeBytes,
                    "modifiedAt" to entry.modifiedAt,
                    "kind" to entry.kind,
                    "uri" to uri
                )
            }
            // path and parent are sent in their relative form, so the client can go up one level
            // with the parent value.
            val parent = StorageProviders.parentOf(connector, reference)
            ok(
                mapOf(
                    "connector" to connectorId,
                    "path" to reference.relative,
                    "parent" to parent.relative,
                    "capabilities" to capabilityMap(connector),
                    "stale" to listing.stale,
                    "cachedAt" to listing.fetchedAt,
                    "entries" to entries
                )
            )
        } catch (e: SecurityException) {
            fail(e.message ?: "That path is not allowed", Response.Status.FORBIDDEN)
        } catch (e: Exception) {
            fail(e.message ?: "Could not list that folder")
        }
    }

    // -- Folders -------------------------------------------------------

    /**
     * Expand a folder URI into its playable files (images, video and audio),
     * sorted by name. Anything that cannot be listed yields an empty list.
     */
    fun expandFolder(context: Context, uri: String): List<Map<String, Any?>> {
        // A URI that is not a folder, or that cannot be parsed, yields an empty list before any
        // connector lookup.
        val ref = StorageUri.parse(uri).takeIf { StorageUri.isFolder(uri) } ?: return emptyList()
        val connector = StorageProviders.connector(context, ref.connectorId) ?: return emptyList()
        return try {
            val reference = StorageProviders.resolve(connector, ref.path)
            // Uses ListingCache.playback rather than browse, so refresh handling follows that
            // path.
            ListingCache.playback(context, connector, reference)
                .filter { !it.isDirectory }
                .filter {
                    // Only entries of kind image, video or audio are kept. Sorting is plain string
                    // order, so "B.jpg" comes before "a.jpg".
                    it.kind == "image" || it.kind == "video" ||
                        it.kind == "audio"
                }
                .sortedBy { it.name }
                .map { entry ->
                    val childUri = entry.uri.ifBlank {
                        StorageUri.connector(ref.connectorId, entry.path)
                    }
                    mapOf(
                        "uri" to childUri,
                        "name" to entry.name,
                        "kind" to entry.kind,
                        "sizeBytes" to entry.sizeBytes
                    )
                }
        } catch (e: Exception) {
            // Listing errors are only logged. A broken folder then plays as an empty one instead
            // of failing the playlist.
            Log.w(TAG, "Could not expand $uri: ${e.message}")
            emptyList()
        }
    }

    fun folder(context: Context, session: IHTTPSession): Response {
        val uri = query(session, "uri")
        // A blank uri answers 200 with an empty items list.
        return ok(mapOf("uri" to uri, "items" to expandFolder(context, uri)))
    }

    // -- Playlists -----------------------------------------------------

    fun listPlaylists(context: Context): Response {
        val config = ConfigManager.loadConfig(context)
        // The library list is included so the editor can show media items next to the playlists.
        return ok(mapOf("playlists" to config.display.playlists, "media" to MediaLibrary.list(context)))
    }

    fun savePlaylist(context: Context, session: IHTTPSession): Response {
        // The raw body is read straight into MediaPlaylist instead of a map. A missing body and a
        // parse error both end in "Malformed playlist".
        val body = RequestBody.parse(session)
        val playlist = try {
            Gson().fromJson(body["postData"], MediaPlaylist::class.java)
        } catch (e: Exception) {
            null
        } ?: return fail("Malformed playlist")

        // Ids are filled in before the size check, and a rejected playlist is simply not stored.
        if (playlist.id.isBlank()) playlist.id = "pl-${System.currentTimeMillis()}"
        playlist.updatedAt = System.currentTimeMillis()
        // A clip with a blank id gets "cl-<playlist id>-<index>-<millis>". The index keeps clips
        // saved in the same millisecond distinct.
        playlist.items.forEachIndexed { i, item ->
            if (item.id.isBlank()) item.id = "cl-${playlist.id}-$i-${System.currentTimeMillis()}"
        }
        // 500 clips are accepted and 501 are refused.
        if (playlist.items.size > MAX_CLIPS) return fail("A playlist can hold at most $MAX_CLIPS clips")

        val saved = ConfigManager.update(context) { config ->
            val lists = config.display.playlists
            // The limit is tested inside the update against the stored list. At 100 playlists a
            // new id is refused, but an existing id is still replaced.
            if (lists.size >= MAX_PLAYLISTS && lists.none { it.id == playlist.id }) return@update false
            val at = lists.indexOfFirst { it.id == playlist.id }
            // Replacing at the found index keeps the playlist's position in the list.
            if (at >= 0) lists[at] = playlist else lists += playlist
            true
        }
        // update returns the lambda's Boolean, so false here means the limit was hit.
        if (saved == false) return fail("This panel already holds $MAX_PLAYLISTS playlists")

        // Start caching every source the playlist uses.
        MediaCache.warm(context, playlist.items.map { it.source })
        notifyChanged(context)
        return ok(mapOf("success" to true, "playlist" to playlist))
    }

    fun deletePlaylist(context: Context, session: IHTTPSession): Response {
        val id = body(session)["id"]?.toString().orEmpty()
        // A missing id matches nothing. The reply is still 200, with success false.
        val removed = ConfigManager.update(context) { config ->
            config.display.playlists.removeAll { it.id == id }
        }
        if (removed) notifyChanged(context)
        return ok(mapOf("success" to removed))
    }

    /**
     * Resolve a playlist into playable clips: expand folders, drop clips that
     * are disabled or outside their window, and attach a reachable URL per clip.
     * The windows are checked against the panel's clock.
     */
    fun resolvePlaylist(context: Context, session: IHTTPSession): Response {
        val id = query(session, "id")
        val playlist = ConfigManager.loadConfig(context).display.playlists.find { it.id == id }
            ?: return fail("No such playlist", Response.Status.NOT_FOUND)
        // One timestamp is taken for all items, so every window is judged at the same instant.
        val now = System.currentTimeMillis()
        val clips = mutableListOf<Map<String, Any?>>()
        for (item in playlist.items.filter { it.enabled }) {
            // 0 means no bound, and both bounds are inclusive. With from 1000 and until 2000, a
            // clip plays at 1000 and at 2000 but not at 999 or 2001.
            if (item.from != 0L && now < item.from) continue
            if (item.until != 0L && now > item.until) continue
            // A folder becomes one clip per playable file. Kind and label come from the file,
            // while id and playback settings are copied from the folder's item.
            if (item.source.startsWith("folder:")) {
                for (child in expandFolder(context, item.source)) {
                    clips += clip(context, item, child["uri"].toString(), child["kind"].toString(), child["name"].toString())
                }
            } else {
                clips += clip(context, item, item.source, item.kind, item.label)
            }
        }
        return ok(
            mapOf(
                "id" to playlist.id,
                "name" to playlist.name,
                "shuffle" to playlist.shuffle,
                "loop" to playlist.loop,
                "items" to clips
            )
        )
    }

    private fun clip(
        context: Context,
        item: PlaylistItem,
        source: String,
        kind: String,
        label: String
    ): Map<String, Any?> {
        // Every clip's URL and state come from playbackUrl, so library, cached, connector and web
        // sources are handled the same way.
        val (url, state) = playbackUrl(context, source)
        return mapOf(
            "id" to item.id,
            "source" to source,
            "url" to url,
            "state" to state,
            "kind" to kind,
            "label" to label,
            "durationMs" to item.durationMs,
            "startMs" to item.startMs,
            "transition" to item.transition,
            "transitionMs" to item.transitionMs,
            "fit" to item.fit,
            "muted" to item.muted,
            "volume" to item.volume,
            "settings" to item.settings
        )
    }

    /**
     * The URL the player will open for a source, and its cache state.
     *
     * Cached copies are preferred. A connector source that is not cached yet
     * is queued for download and meanwhile played through the signed stream
     * proxy; a web address plays directly until its copy is ready.
     */
    fun playbackUrl(context: Context, source: String): Pair<String, String> {
        // Library media is served by the panel itself.
        if (source.startsWith("media:")) {
            return "/media/${source.removePrefix("media:")}" to "ready"
        }
        // An embed is used as given.
        if (source.startsWith("embed:")) {
            return source.removePrefix("embed:") to "embed"
        }
        // Connector sources are never handed to the player directly. It gets either the cached
        // copy or the panel's stream proxy.
        if (source.startsWith("connector:")) {
            val cached = MediaCache.state(context, source)
            if (cached.state == MediaCache.State.READY) {
                return "/media/cache/${cached.key}" to "ready"
            }
            // While the copy is not ready, each resolve asks MediaCache for it again.
            MediaCache.request(context, source)
            // The source is URL-encoded into the stream address, and the ticket query is appended
            // after it. The ticket is built from the signing key, the source and the current time,
            // and stream later checks it.
            return ("/api/media/stream?uri=" + URLEncoder.encode(source, "UTF-8") +
                MediaTicket.query(signingKey(context), source, System.currentTimeMillis())) to "downloading"
        }
        // A web address plays from the cache once it is there.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            val cached = MediaCache.state(context, source)
            // READY serves the cached copy. STREAM plays the web address directly without starting
            // a download. Any other state starts one and meanwhile plays the address itself.
            return when (cached.state) {
                MediaCache.State.READY -> "/media/cache/${cached.key}" to "ready"
                MediaCache.State.STREAM -> source to "stream"
                else -> {
                    MediaCache.request(context, source)
                    source to "downloading"
                }
            }
        }
        // Any other prefix, "folder:" included, is passed through with state "unknown".
        // resolvePlaylist expands folders before it gets here.
        return source to "unknown"
    }

    /**
     * Resolve a batch of sources, separated by newlines or commas, to playable
     * URLs. Only public sources are kept, and folders expand to their files.
     */
    fun resolveSources(context: Context, session: IHTTPSession): Response {
        val raw = query(session, "uris")
        if (raw.isBlank()) return ok(mapOf("items" to emptyList<Map<String, Any?>>()))
        val sources = raw.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }
            .filter { MediaRefs.isPublic(context, it) }
            .flatMap { source ->
                if (source.startsWith("folder:")) {
                    expandFolder(context, source).map { it["uri"].toString() }
                } else listOf(source)
            }
        val items = sources.map { source ->
            val (url, state) = playbackUrl(context, source)
            val item = if (source.startsWith("media:")) {
                MediaLibrary.find(context, source.removePrefix("media:"))
            } else null
            // Only "media:" sources have a catalogue item. For other sources the kind is guessed
            // from the name, and durationMs is 0.
            val kind = item?.kind
                ?: MediaLibrary.kindOf(MediaLibrary.mimeFromName(source), source)
            val label = item?.name ?: source.substringAfterLast('/')
            mapOf(
                "source" to source, "url" to url, "state" to state,
                "kind" to kind, "label" to label,
                "durationMs" to (item?.durationMs ?: 0L)
            )
        }
        return ok(mapOf("items" to items))
    }

    /**
     * Stream a connector file through the panel. The address must carry a
     * valid, unexpired signature.
     */
    fun stream(context: Context, session: IHTTPSession): Response {
        val uri = query(session, "uri")
        // A missing or unreadable exp becomes 0, and MediaTicket.verify then judges the ticket
        // against the current time.
        val expires = query(session, "exp").toLongOrNull() ?: 0L
        val sig = query(session, "sig")
        // The signature is checked before the URI is even parsed, so an unsigned request never
        // reaches a storage provider.
        if (!MediaTicket.verify(signingKey(context), uri, expires, sig, System.currentTimeMillis())) {
            return fail("That address is not valid any more", Response.Status.FORBIDDEN)
        }
        // An address that StorageUri cannot parse gets 400.
        val ref = StorageUri.parse(uri) ?: return fail("Not a storage address")
        val connector = StorageProviders.connector(context, ref.connectorId)
            ?: return fail("No such connector", Response.Status.NOT_FOUND)
        return try {
            val reference = StorageProviders.resolve(connector, ref.path)
            val mime = MediaLibrary.mimeFromName(reference.name)
            // Chunked, since the provider's stream has no length given here, so this path offers
            // no Range support.
            newChunkedResponse(
                Response.Status.OK,
                mime,
                StorageProviders.provider(connector.type).open(context, connector, reference)
            )
        } catch (e: SecurityException) {
            fail(e.message ?: "That path is not allowed", Response.Status.FORBIDDEN)
        } catch (e: Exception) {
            fail(e.message ?: "Could not read that file")
        }
    }

    private fun signingKey(context: Context): String {
        val config = ConfigManager.loadConfig(context)
        // Fast path: the key that is already stored.
        if (config.admin.mediaSigningKey.isNotBlank()) return config.admin.mediaSigningKey
        // The key is checked again inside the update, so a key stored between the read above and
        // this update is kept. The key itself is the update's result.
        return ConfigManager.update(context) { c ->
            if (c.admin.mediaSigningKey.isBlank()) c.admin.mediaSigningKey = MediaTicket.newKey()
            c.admin.mediaSigningKey
        }
    }

    /** Generated `@font-face` rules for every font in the library. */
    fun fontFaces(context: Context): Response {
        val fonts = MediaLibrary.list(context).filter { it.kind == "font" }
        val css = buildString {
            append("/* Generated from the media library. */\n")
            fonts.forEach { font ->
                val family = fontFamily(font.name)
                // The extension check ignores case. Anything else, .ttf included, is declared as
                // truetype.
                val format = when {
                    font.name.endsWith(".woff2", true) -> "woff2"
                    font.name.endsWith(".woff", true) -> "woff"
                    font.name.endsWith(".otf", true) -> "opentype"
                    else -> "truetype"
                }
                // For a font "Inter Bold.woff2" with id abc, this writes
                // @font-face{font-family:"Inter Bold";src:url("/media/abc")
                // format("woff2");font-display:swap;}.
                append("@font-face{font-family:\"").append(family)
                append("\";src:url(\"/media/").append(font.id)
                append("\") format(\"").append(format).append("\");font-display:swap;}\n")
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "text/css", css)
    }

    /** The family name registered for a font file: its name minus extension. */
    fun fontFamily(name: String): String =
        name.substringBeforeLast('.').replace("\"", "").trim()

    // -- HTML sites ----------------------------------------------------

    fun listSites(context: Context): Response {
        val sites = ConfigManager.loadConfig(context).media.sites.map { site ->
            site.let {
                // servable is false for the "node-server" kind or when no entry is set. url is
                // always /apps/<id>/.
                mapOf(
                    "id" to it.id, "name" to it.name, "entry" to it.entry,
                    "kind" to it.kind, "note" to it.note,
                    "sourceUrl" to it.sourceUrl,
                    "spaFallback" to it.spaFallback,
                    "updateHours" to it.updateHours,
                    "sizeBytes" to it.sizeBytes, "fileCount" to it.fileCount,
                    "updatedAt" to it.updatedAt,
                    "url" to "/apps/${it.id}/",
                    "servable" to (it.kind != "node-server" && it.entry.isNotBlank())
                )
            }
        }
        return ok(mapOf("sites" to sites))
    }

    fun uploadSite(context: Context, session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            // The first non-postData part is taken as the archive, and any further parts are
            // ignored.
            val tempPath = files.filterKeys { it != "postData" }.values.firstOrNull()
                ?: return fail("No archive was received")
            val id = session.parameters["id"]?.firstOrNull().orEmpty()
            val name = session.parameters["name"]?.firstOrNull().orEmpty()
            // A blank id installs a new site with the id "site-" plus the current milliseconds.
            val siteId = id.ifBlank { "site-${System.currentTimeMillis()}" }
            // SiteHosting.install unpacks the archive under siteId before the config is touched. A
            // SecurityException from it is answered with a "Refused:" message.
            val site = FileInputStream(java.io.File(tempPath)).use { stream ->
                SiteHosting.install(context, siteId, stream)
            }
            val saved = ConfigManager.update(context) { config ->
                val existing = config.media.sites.find { it.id == siteId }
                // A new site is appended and then assigned its own fields. An existing one takes
                // over the freshly installed entry, kind, note, size, file count and time.
                val target = existing ?: site.also { config.media.sites += it }
                target.entry = site.entry
                target.kind = site.kind
                target.note = site.note
                target.sizeBytes = site.sizeBytes
                target.fileCount = site.fileCount
                target.updatedAt = site.updatedAt
                // The name parameter wins if given. Otherwise the stored name stays, and the id is
                // used when no name is stored.
                if (name.isNotBlank()) target.name = name
                if (target.name.isBlank()) target.name = siteId
                target
            }
            notifyChanged(context)
            ok(mapOf("success" to true, "site" to saved))
        } catch (e: SecurityException) {
            Log.w(TAG, "Refused an archive: ${e.message}")
            fail("Refused: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "Site upload failed", e)
            fail(e.message ?: "Could not unpack the archive")
        }
    }

    fun deploySite(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        val id = body["id"]?.toString().orEmpty()
        val siteId = id.ifBlank { "site-${System.currentTimeMillis()}" }
        // Without sourceUrl in the body, the stored site's URL is used, which allows redeploying
        // by id alone. When the id is blank, a fresh id is generated and the lookup finds nothing.
        val sourceUrl = body["sourceUrl"]?.toString()?.takeIf { it.isNotBlank() }
            ?: ConfigManager.loadConfig(context).media.sites.find { it.id == siteId }?.sourceUrl
            ?: ""
        if (sourceUrl.isBlank()) return fail("No archive URL given")
        return try {
            val site = SiteHosting.installFromUrl(context, siteId, sourceUrl)
            val saved = ConfigManager.update(context) { config ->
                val target = config.media.sites.find { it.id == siteId }
                    ?: site.also { config.media.sites += it }
                target.entry = site.entry
                target.kind = site.kind
                target.note = site.note
                target.sizeBytes = site.sizeBytes
                target.fileCount = site.fileCount
                target.updatedAt = site.updatedAt
                // The URL the archive was actually fetched from is stored, whether it came from
                // the body or from the stored site.
                target.sourceUrl = sourceUrl
                body["name"]?.toString()?.takeIf { it.isNotBlank() }?.let { target.name = it }
                (body["spaFallback"] as? Boolean)?.let { target.spaFallback = it }
                (body["updateHours"] as? Number)?.let { target.updateHours = it.toInt() }
                if (target.name.isBlank()) target.name = siteId
                target
            }
            notifyChanged(context)
            ok(mapOf("success" to true, "site" to saved))
        } catch (e: Exception) {
            Log.w(TAG, "Deploy failed for $sourceUrl", e)
            fail(e.message ?: "Could not fetch that archive")
        }
    }

    fun updateSite(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        // Changes only config fields and never re-fetches files. An unknown id returns null from
        // the update and becomes 404.
        val saved = ConfigManager.update(context) { config ->
            val target = config.media.sites.find { it.id == body["id"]?.toString() }
                ?: return@update null
            body["name"]?.toString()?.takeIf { it.isNotBlank() }?.let { target.name = it }
            // A blank entry is ignored, but sourceUrl is stored even when empty.
            body["entry"]?.toString()?.takeIf { it.isNotBlank() }?.let { target.entry = it }
            body["sourceUrl"]?.toString()?.let { target.sourceUrl = it }
            (body["spaFallback"] as? Boolean)?.let { target.spaFallback = it }
            (body["updateHours"] as? Number)?.let { target.updateHours = it.toInt() }
            target
        } ?: return fail("No such site", Response.Status.NOT_FOUND)
        notifyChanged(context)
        return ok(mapOf("success" to true, "site" to saved))
    }

    fun deleteSite(context: Context, session: IHTTPSession): Response {
        val id = body(session)["id"]?.toString().orEmpty()
        val removed = ConfigManager.update(context) { config ->
            config.media.sites.removeAll { it.id == id }
        }
        // Site files are removed only when a config entry with that id was removed.
        if (removed) {
            SiteHosting.delete(context, id)
            notifyChanged(context)
        }
        return ok(mapOf("success" to removed))
    }

    fun serveSite(context: Context, session: IHTTPSession, path: String): Response {
        // "abc/index.html" gives site "abc" and path "index.html". A bare "abc" gives an empty
        // path, and SiteHosting.resolve decides what that maps to.
        val id = path.substringBefore('/')
        val rest = path.substringAfter('/', "")
        val file = SiteHosting.resolve(context, id, rest)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
        val mime = MediaLibrary.mimeFromName(file.name)
        // The header is added after serveFile returns, so 200, 206 and 416 replies all carry
        // no-cache, and browsers revalidate updated site files.
        return serveFile(session, file, mime).also {
            it.addHeader("Cache-Control", "no-cache")
        }
    }

    private fun notifyChanged(context: Context) {
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(
            Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName)
        )
    }

    // -- Cache status --------------------------------------------------

    fun cacheState(context: Context, session: IHTTPSession): Response {
        val uri = query(session, "uri")
        // Without a uri, only the cache totals are returned, with the budget converted from
        // megabytes to bytes.
        if (uri.isBlank()) {
            return ok(
                mapOf(
                    "usedBytes" to MediaCache.usedBytes(context),
                    "budgetBytes" to
                        ConfigManager.loadConfig(context).media.cacheBudgetMb * 1024L * 1024L
                )
            )
        }
        val entry = MediaCache.state(context, uri)
        return ok(
            mapOf(
                "uri" to uri,
                "state" to entry.state.name.lowercase(),
                "progress" to entry.progress,
                "bytes" to entry.bytes,
                "total" to entry.total,
                "error" to entry.error
            )
        )
    }

    fun cacheRequest(context: Context, session: IHTTPSession): Response {
        val body = body(session)
        // A "uris" list takes precedence over a single "uri", and null list entries are dropped.
        val uris = (body["uris"] as? List<*>)?.mapNotNull { it?.toString() }
            ?: listOfNotNull(body["uri"]?.toString())
        if (uris.isEmpty()) return fail("No uri given")
        MediaCache.warm(context, uris)
        // queued reports how many URIs were passed to warm, not how many downloads it actually
        // started.
        return ok(mapOf("success" to true, "queued" to uris.size))
    }

    /**
     * removed is whatever MediaCache.clear returns, passed through unchanged.
     */
    fun cacheClear(context: Context): Response =
        ok(mapOf("success" to true, "removed" to MediaCache.clear(context)))
}
