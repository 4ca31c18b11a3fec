/*
 * Presents the device's media library as a tree of folders and files for the storage layer. Paths
 * are reduced by folderOf to slash-free relative strings, with the empty string as the root.
 * Listing takes folder rows from MediaLibrary.folders and file rows from rows(), which gives
 * case-twin names a numbered suffix. itemAt resolves paths through that same rows() naming, so
 * open, delete and move reach the item whose name a listing showed. Delete and move try a file
 * match first and fall back to folder handling only when none is found.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.media.MediaLibrary
import io.torrara.kiosk.media.storage.StoragePath.PathRef
import java.io.InputStream

/**
 * Storage over the device's own [MediaLibrary]. Folders are recorded in [ConfigStore] so they
 * can exist before their first file does.
 */
class LocalLibraryProvider : StorageProvider {
    override val type = "local"

    override fun capabilities(connector: StorageConnector) = Capabilities(
        true, true, true, true, true, true, true, true, true, false, false,
    )

    override fun test(context: Context, connector: StorageConnector): String {
        val count = MediaLibrary.list(context).size
        // A count of 1 gives "1 file on this panel."; 0 or 3 give "0 files" and "3 files".
        return "$count file${if (count == 1) "" else "s"} on this panel."
    }

    override fun list(context: Context, connector: StorageConnector, path: PathRef): List<RemoteEntry> {
        val folder = folderOf(path)
        val files = MediaLibrary.list(context)
        // Only names one level below the folder come back, so "a/b/c" shows up as "b" when listing
        // "a".
        val subfolders = childFolders(allFolders(context), folder)

        val folderRows = subfolders.map { name ->
            val child = StoragePath.join(path.relative, name)
            RemoteEntry(name, child, isDirectory = true,
                uri = StorageUri.folder("local", child))
        }
        // Files are matched by exact folder, so items in deeper folders appear only through their
        // folder rows.
        val fileRows = rows(files, folder)
            .map { (name, item) ->
                RemoteEntry(name, StoragePath.join(path.relative, name), isDirectory = false,
                    sizeBytes = item.sizeBytes, modifiedAt = item.addedAt, mime = item.mime,
                    uri = "media:${item.id}")
            }
        // Folders come before files, and each group is sorted by name without regard to case.
        return folderRows + fileRows
    }

    override fun open(context: Context, connector: StorageConnector, path: PathRef, offset: Long): InputStream {
        val item = itemAt(context, path) ?: throw StorageException("Nothing at ${path.relative} in the library")
        val file = MediaLibrary.file(context, item.id)
            ?: throw StorageException("“${item.name}” is indexed but its file is gone")
        // An offset of zero or less reads from the start of the file.
        return file.inputStream().also { if (offset > 0) it.skip(offset) }
    }

    override fun put(
        context: Context, connector: StorageConnector, path: PathRef,
        body: InputStream, sizeBytes: Long, onBytes: ((Long) -> Unit)?,
    ): RemoteEntry {
        // The parent decides the target folder, and path.name becomes the stored file name.
        val folder = folderOf(StorageProviders.parentOf(connector, path))
        // Ids are captured before the add so that, if add hands back an id that already existed,
        // the entry is flagged as deduplicated.
        val existing = MediaLibrary.list(context).map { it.id }.toSet()
        val added = MediaLibrary.add(context, path.name, "", body, folder)
        return RemoteEntry(added.name, path.relative, isDirectory = false, sizeBytes = added.sizeBytes,
            modifiedAt = added.addedAt, mime = added.mime, uri = "media:${added.id}",
            deduplicated = added.id in existing)
    }

    override fun delete(context: Context, connector: StorageConnector, path: PathRef, recursive: Boolean) {
        // A file match takes precedence, so a file and a folder at the same path resolve to the
        // file.
        itemAt(context, path)?.let {
            MediaLibrary.delete(context, it.id)
            return
        }
        val folder = folderOf(path)
        if (folder.isEmpty()) throw StorageException("The library's root cannot be removed")
        // The "$folder/" prefix takes in every descendant while keeping "ab" from matching folder
        // "a".
        val files = MediaLibrary.list(context).filter { it.folder == folder || it.folder.startsWith("$folder/") }
        if (files.isNotEmpty() && !recursive) {
            throw StorageException("That folder still has ${files.size} files in it")
        }
        files.forEach { MediaLibrary.delete(context, it.id) }
        // The folder record is removed only after every file under it has been deleted.
        ConfigStore.get(context).mediaFolderDelete(folder)
    }

    override fun mkdir(context: Context, connector: StorageConnector, path: PathRef): RemoteEntry {
        val folder = folderOf(path)
        // The root, which folderOf reduces to an empty string, is reported as already existing.
        if (folder.isEmpty() || folder in allFolders(context)) throw StorageException("That folder already exists")
        ConfigStore.get(context).mediaFolderPut(folder)
        return RemoteEntry(path.name, path.relative, isDirectory = true,
            uri = StorageUri.folder("local", path.relative))
    }

    override fun move(context: Context, connector: StorageConnector, from: PathRef, to: PathRef) {
        itemAt(context, from)?.let { item ->
            val target = folderOf(StorageProviders.parentOf(connector, to))
            MediaLibrary.rename(context, item.id, to.name, target)
            return
        }
        val folder = folderOf(from)
        val target = folderOf(to)
        if (folder.isEmpty()) throw StorageException("The library's root cannot be moved")
        // A folder counts as present when it or any descendant appears in the folder list.
        if (allFolders(context).none { it == folder || it.startsWith("$folder/") }) {
            throw StorageException("No folder called ${from.name}")
        }
        ConfigStore.get(context).mediaMoveFolder(folder, target)
    }

    /**
     * "/a/b/" becomes "a/b", and "/" becomes "".
     */
    private fun folderOf(path: PathRef): String = path.relative.trim('/')

    private fun itemAt(context: Context, path: PathRef): MediaLibrary.MediaItem? {
        // The root can never name a file.
        if (path.relative == "/") return null
        // "/a/b/x.jpg" gives folder "a/b", and "/x.jpg" gives "".
        val folder = path.relative.trim('/').substringBeforeLast('/', "")
        // Looked up by the name its row shows, so each of two case-twins finds its own item.
        return rows(MediaLibrary.list(context), folder).firstOrNull { it.first == path.name }?.second
    }

    /**
     * The files in [folder] under the names their rows show: names that repeat (ignoring case) get
     * a " (n)" suffix so every row has its own path.
     */
    private fun rows(files: List<MediaLibrary.MediaItem>, folder: String): List<Pair<String, MediaLibrary.MediaItem>> {
        val taken = mutableMapOf<String, Int>()
        // sortedBy is stable, so case-twins keep their library order. "Cat.jpg" then "cat.jpg"
        // become "Cat.jpg" and "cat.jpg (2)", because merge returns the running count for the
        // lowercase key.
        return files.filter { it.folder == folder }.sortedBy { it.name.lowercase() }.map { item ->
            val n = taken.merge(item.name.lowercase(), 1) { a, b -> a + b } ?: 1
            (if (n == 1) item.name else "${item.name} ($n)") to item
        }
    }

    private fun allFolders(context: Context): List<String> = MediaLibrary.folders(context)

    companion object {
        /** The folders directly under [parent], from a flat list of folder paths. */
        internal fun childFolders(all: List<String>, parent: String): List<String> {
            // An empty parent makes every path a candidate. With ["a", "a/b", "a/b/c", "ab"] and
            // parent "a", the prefix "a/" yields only "b".
            val prefix = if (parent.isEmpty()) "" else "$parent/"
            return all
                .filter { it.startsWith(prefix) && it.length > prefix.length }
                .map { it.substring(prefix.length).substringBefore('/') }
                .filter { it.isNotEmpty() }
                .distinct()
                .sortedBy { it.lowercase() }
        }
    }
}
