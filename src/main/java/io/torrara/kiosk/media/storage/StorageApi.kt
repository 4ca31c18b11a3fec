/*
 * HTTP handlers that turn NanoHTTPD requests into folder, file and transfer operations on a chosen
 * storage connector. Each handler reads its inputs from the JSON body or the query string and
 * looks up the connector and its provider through StorageProviders. Paths pass through
 * StorageProviders.resolve before use, and mutating calls run inside StorageProviders.mutate,
 * keyed by the relative paths they touch. Replies are JSON built by ok or fail, and guarded turns
 * exceptions into error replies. Copies and moves go to TransferEngine as jobs, which jobs, cancel
 * and clearJobs later read or change.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import com.google.gson.Gson
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import io.torrara.kiosk.RequestBody
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.MediaLibrary
import java.io.File

/**
 * Folder and file operations on any connected storage.
 *
 * These sit on top of [StorageProvider], so every mutation reaches the
 * destination itself: a folder on a cloud is made on the cloud, a rename there
 * is a move there.
 */
object StorageApi {

    /**
     * Every reply is a fixed-length body with type application/json; the status defaults to 200.
     */
    private fun json(body: String, status: Response.Status = Response.Status.OK): Response =
        fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, "application/json", body)

    private fun ok(payload: Any): Response = json(Gson().toJson(payload))

    /**
     * Errors always take the shape {"error": message}, with 400 unless a status is given.
     */
    private fun fail(message: String, status: Response.Status = Response.Status.BAD_REQUEST): Response =
        json(Gson().toJson(mapOf("error" to message)), status)

    @Suppress("UNCHECKED_CAST")
    private fun body(session: IHTTPSession): Map<String, Any> {
        // Only the raw "postData" entry is read; if it is absent, or Gson's result is not a map,
        // the handler sees an empty map and falls back to its defaults.
        val raw = RequestBody.parse(session)["postData"] ?: return emptyMap()
        return (Gson().fromJson(raw, Map::class.java) as? Map<String, Any>) ?: emptyMap()
    }

    /**
     * Returns the first value of the query parameter, or an empty string when it is absent.
     */
    private fun query(session: IHTTPSession, name: String): String =
        session.parameters[name]?.firstOrNull().orEmpty()

    /**
     * Returns null for an unknown connector id, which each handler maps to 404; the provider is
     * chosen by the connector's type.
     */
    private fun target(context: Context, id: String): Target? {
        val connector = StorageProviders.connector(context, id) ?: return null
        val provider = StorageProviders.provider(connector.type)
        return Target(connector, provider)
    }

    /**
     * Being inline lets the handler lambdas return early with return@guarded. SecurityException is
     * caught first so it gets 403. StorageException and any other Exception become 400 with their
     * message or a default text.
     */
    private inline fun guarded(block: () -> Response): Response {
        return try {
            block()
        } catch (e: SecurityException) {
            fail(e.message ?: "That path is not allowed", Response.Status.FORBIDDEN)
        } catch (e: StorageException) {
            fail(e.message ?: "That did not work")
        } catch (e: Exception) {
            fail(e.message ?: "That did not work")
        }
    }

    /** Create a folder named `name` inside `path`. */
    fun mkdir(context: Context, session: IHTTPSession): Response = guarded {
        val data = body(session)
        val t = target(context, data["connector"]?.toString().orEmpty())
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        // A blank or missing path means the root, "/".
        val parent = data["path"]?.toString().orEmpty().ifBlank { "/" }
        val name = data["name"]?.toString().orEmpty()
        if (name.isBlank()) return@guarded fail("Give the folder a name")
        // The name passes through StoragePath.segment before it is joined to the parent. Anything
        // resolve throws for a bad path is turned into an error reply by guarded.
        val ref = StorageProviders.resolve(t.connector, StoragePath.join(parent, StoragePath.segment(name)))
        // The entry returned by the provider's mkdir is what mutate hands back, and it is echoed
        // to the caller.
        val entry = StorageProviders.mutate(t.connector, arrayOf(ref.relative)) {
            t.provider.mkdir(context, t.connector, ref)
        }
        ok(mapOf("success" to true, "entry" to entryMap(t.connector.id, entry)))
    }

    /** Rename a file or folder within the folder it is in. */
    fun rename(context: Context, session: IHTTPSession): Response = guarded {
        val data = body(session)
        val t = target(context, data["connector"]?.toString().orEmpty())
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        val from = StorageProviders.resolve(t.connector, data["path"]?.toString().orEmpty())
        val newName = data["name"]?.toString().orEmpty()
        if (newName.isBlank()) return@guarded fail("Give it a name")
        // Finds the parent folder from the last slash: "/movies/a.mp4" gives "/movies", while
        // "/a.mp4" or "a.mp4" give "" and so "/". The new name always stays in that same folder.
        val parent = from.relative.substringBeforeLast('/', "").ifEmpty { "/" }
        val to = StorageProviders.resolve(t.connector, StoragePath.join(parent, StoragePath.segment(newName)))

        // Both the old and the new path are passed to mutate, because a rename touches both.
        StorageProviders.mutate(t.connector, arrayOf(from.relative, to.relative)) {
            t.provider.move(context, t.connector, from, to)
        }
        ok(mapOf("success" to true, "path" to to.relative,
            "uri" to StorageUri.connector(t.connector.id, to.relative)))
    }

    /**
     * Remove a file, or a folder with everything in it.
     *
     * Removing something that is still in use is refused unless the caller
     * says `force`. The users are returned so the front-end can ask first.
     */
    fun delete(context: Context, session: IHTTPSession): Response = guarded {
        val data = body(session)
        val t = target(context, data["connector"]?.toString().orEmpty())
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        // A "paths" list wins over a single "path". List items are turned into strings with
        // toString, so a JSON null becomes the text "null".
        @Suppress("UNCHECKED_CAST")
        val paths = ((data["paths"] as? List<Any?>)?.map { it.toString() })
            ?: listOfNotNull(data["path"]?.toString())
        if (paths.isEmpty()) return@guarded fail("Nothing was given to remove")
        // force and dryRun are set only by a JSON true. recursive is the opposite: it stays on
        // unless the body sends false.
        val force = data["force"] == true
        val dryRun = data["dryRun"] == true
        val recursive = data["recursive"] != false

        val refs = paths.map { StorageProviders.resolve(t.connector, it) }
        // Users of every target path are gathered before the dry-run branch, so a preview reports
        // the same users that a real delete would refuse on.
        val usedBy = refs.flatMap { MediaRefs.usersOfPath(context, t.connector.id, it.relative) }.distinct()

        // A path whose stat fails, or which is a folder, is listed one level deep instead. A
        // failed list counts as nothing. Example: a 10-byte file plus a folder holding files of 5
        // and 7 bytes and one subfolder gives files=3 and bytes=22.
        if (dryRun) {
            // A folder counts only the files directly inside it.
            var files = 0
            var bytes = 0L
            refs.forEach { ref ->
                val entry = runCatching { t.provider.stat(context, t.connector, ref) }.getOrNull()
                if (entry != null && !entry.isDirectory) {
                    files++
                    bytes += entry.sizeBytes
                } else {
                    runCatching { t.provider.list(context, t.connector, ref) }.getOrElse { emptyList() }
                        .filterNot { it.isDirectory }
                        .forEach { files++; bytes += it.sizeBytes }
                }
            }
            return@guarded ok(mapOf("files" to files, "bytes" to bytes, "usedBy" to usedBy))
        }
        // Without force, any user blocks the whole request with 409, and nothing is removed.
        if (usedBy.isNotEmpty() && !force) {
            return@guarded json(
                Gson().toJson(mapOf("error" to "In use", "usedBy" to usedBy)),
                Response.Status.CONFLICT
            )
        }
        // Paths are deleted one by one, each in its own mutate. If one throws, the ones before it
        // stay removed and guarded reports the error. "removed" is the number of paths requested.
        refs.forEach { ref ->
            StorageProviders.mutate(t.connector, arrayOf(ref.relative)) {
                t.provider.delete(context, t.connector, ref, recursive)
            }
        }
        ok(mapOf("success" to true, "removed" to refs.size))
    }

    /** Save uploaded files into the chosen folder on the chosen storage. */
    fun upload(context: Context, session: IHTTPSession): Response = guarded {
        // Every parsed entry except "postData" is taken as a form field mapped to the path of its
        // uploaded temp file.
        val saved = mutableMapOf<String, String>()
        RequestBody.parse(session).forEach { (key, value) ->
            if (key != "postData") saved[key] = value
        }
        // Connector and folder come from the query string, not the body, and default to "local"
        // and "/".
        val t = target(context, query(session, "connector").ifBlank { "local" })
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        val folder = query(session, "path").ifBlank { "/" }

        val stored = mutableListOf<Any>()
        saved.forEach { (field, tempPath) ->
            val temp = File(tempPath)
            // Fields whose temp file is missing or empty are skipped, so they add nothing to the
            // result.
            if (!temp.isFile || temp.length() == 0L) return@forEach
            // The stored name is the parameter with the same field name. If that is blank, it
            // falls back to "upload-" plus the current time in milliseconds.
            val supplied = session.parameters[field]?.firstOrNull().orEmpty()
                .ifBlank { "upload-${System.currentTimeMillis()}" }
            val ref = StorageProviders.resolve(t.connector,
                StoragePath.join(folder, StoragePath.segment(supplied)))
            // use closes the temp stream after put has read it. The file length is passed along as
            // the expected size.
            temp.inputStream().use { input ->
                val entry = StorageProviders.mutate(t.connector, arrayOf(ref.relative)) {
                    t.provider.put(context, t.connector, ref, input, temp.length())
                }
                stored += entryMap(t.connector.id, entry)
            }
        }
        // If every field was skipped, the request fails with 400.
        if (stored.isEmpty()) return@guarded fail("No file was received")
        ok(mapOf("success" to true, "entries" to stored))
    }

    /** Send one file back to the caller as an attachment. */
    fun download(context: Context, session: IHTTPSession): Response = guarded {
        val t = target(context, query(session, "connector").ifBlank { "local" })
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        val ref = StorageProviders.resolve(t.connector, query(session, "path"))
        // Reading needs no mutate; the opened stream is handed straight to the response.
        val source = t.provider.open(context, t.connector, ref)
        // A chunked response streams the file without a known length, and its MIME type is guessed
        // from the file name. The filename* form carries the name as UTF-8 with percent-encoding
        // through Http.encodeSegment.
        NanoHTTPD.newChunkedResponse(Response.Status.OK, MediaLibrary.mimeFromName(ref.name), source).apply {
            addHeader("Content-Disposition",
                "attachment; filename*=UTF-8''${Http.encodeSegment(ref.name)}")
        }
    }

    /** Copy or move files from one place to another as a transfer job. */
    fun transfer(context: Context, session: IHTTPSession): Response = guarded {
        val data = body(session)
        // A missing or blank op means "copy". Source and destination connectors both default to
        // "local".
        val op = data["op"]?.toString()?.ifBlank { "copy" } ?: "copy"
        val fromId = data["from"]?.toString().orEmpty().ifBlank { "local" }
        val toId = data["to"]?.toString().orEmpty().ifBlank { "local" }
        val from = StorageProviders.connector(context, fromId)
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)
        val to = StorageProviders.connector(context, toId)
            ?: return@guarded fail("No such connector", Response.Status.NOT_FOUND)

        @Suppress("UNCHECKED_CAST")
        val paths = ((data["paths"] as? List<Any?>)?.map { it.toString() })
            ?: listOfNotNull(data["path"]?.toString())
        // The error message uses the op text as sent, so it reads "Nothing was given to move" for
        // a move.
        if (paths.isEmpty()) return@guarded fail("Nothing was given to $op")

        // Some stores cannot hold a second copy of a file within themselves.
        if (op == "copy" && fromId == toId && !StorageProviders.provider(to.type).capabilities(to).copyWithin) {
            return@guarded fail(
                "Files on this panel cannot be copied to a second place \u2014 the same file in two folders is one file. Use tags instead."
            )
        }

        // A missing or blank target means the destination root.
        val target = data["target"]?.toString().orEmpty().ifBlank { "/" }
        // Validate the destination and every source before any work begins, so
        // a bad path is refused outright rather than discovered half-way through.
        paths.forEach { StorageProviders.resolve(from, it) }
        StorageProviders.resolve(to, target)

        // Each source path becomes its own endpoint on the source connector, all bound for one
        // destination endpoint. The overwrite mode defaults to "rename".
        val job = TransferEngine.start(
            context, op,
            paths.map { TransferEngine.Endpoint(from, it) },
            TransferEngine.Endpoint(to, target),
            data["overwrite"]?.toString()?.ifBlank { "rename" } ?: "rename",
        )
        ok(mapOf("success" to true, "jobId" to job.id, "job" to job.snapshot()))
    }

    /** One job by id, or the whole current list. */
    fun jobs(context: Context, session: IHTTPSession): Response {
        // With no id, every job TransferEngine holds is returned as a snapshot.
        val id = query(session, "id")
        if (id.isNotBlank()) {
            val job = TransferEngine.job(id)
                ?: return fail("No such job", Response.Status.NOT_FOUND)
            return ok(mapOf("job" to job.snapshot()))
        }
        return ok(mapOf("jobs" to TransferEngine.all().map { it.snapshot() }))
    }

    /**
     * Not wrapped in guarded. A missing id is passed on as an empty string, and "success" is
     * whatever TransferEngine.cancel reports.
     */
    fun cancel(context: Context, session: IHTTPSession): Response {
        val id = body(session)["id"]?.toString().orEmpty()
        return ok(mapOf("success" to TransferEngine.cancel(id)))
    }

    /**
     * "removed" is the value returned by TransferEngine.clearFinished.
     */
    fun clearJobs(): Response = ok(mapOf("success" to true, "removed" to TransferEngine.clearFinished()))

    /**
     * An entry with a blank uri gets one built from the connector id and the entry's path.
     */
    private fun entryMap(connectorId: String, entry: RemoteEntry): Map<String, Any?> = mapOf(
        "name" to entry.name,
        "path" to entry.path,
        "directory" to entry.isDirectory,
        "sizeBytes" to entry.sizeBytes,
        "modifiedAt" to entry.modifiedAt,
        "kind" to entry.kind,
        "uri" to entry.uri.ifBlank { StorageUri.connector(connectorId, entry.path) },
        "deduplicated" to entry.deduplicated,
    )

    /**
     * Pairs a connector with the provider that serves its type, so each handler needs only one
     * lookup.
     */
    private class Target(val connector: StorageConnector, val provider: StorageProvider)
}
