/*
 * Builds and reads string URIs of the form "connector:<id><path>" and "folder:<id><path>", reads
 * ids from "media:" URIs and picks such tokens out of free text.
 */
package io.torrara.kiosk.media.storage

object StorageUri {

    const val LOCAL = "local"

    data class Ref(val connectorId: String, val path: String)

    /** `connector:<id><path>`, with [path] normalised. */
    fun connector(connectorId: String, path: String): String =
        "connector:$connectorId${StoragePath.normalise(path)}"

    /** `folder:<id><path>`, with [path] normalised. */
    fun folder(connectorId: String, path: String): String =
        "folder:$connectorId${StoragePath.normalise(path)}"

    fun isConnector(uri: String): Boolean = uri.startsWith("connector:")

    fun isFolder(uri: String): Boolean = uri.startsWith("folder:")

    fun isMedia(uri: String): Boolean = uri.startsWith("media:")

    /**
     * A "media:" URI with nothing after the prefix gives null.
     */
    fun mediaId(uri: String): String? = if (isMedia(uri)) uri.removePrefix("media:").ifBlank { null } else null

    fun parse(uri: String): Ref? {
        val body = when {
            isConnector(uri) -> uri.removePrefix("connector:")
            isFolder(uri) -> uri.removePrefix("folder:")
            else -> return null
        }
        if (body.isBlank()) return null
        // For example, "folder:nas/photos" gives Ref("nas", "/photos") and "connector:nas" gives
        // Ref("nas", "/"). "connector:/x" has a blank id and gives null.
        val slash = body.indexOf('/')
        val connectorId = if (slash < 0) body else body.substring(0, slash)
        if (connectorId.isBlank()) return null
        val path = if (slash < 0) "" else body.substring(slash)
        return Ref(connectorId, if (path.isEmpty()) "/" else path)
    }

    /** Every URI token embedded in free text. */
    fun tokensIn(text: String): List<String> =
        TOKEN.findAll(text).map { it.value }.toList()

    /**
     * A token ends at a quote, whitespace, a comma or a backslash.
     */
    private val TOKEN = Regex("""(media|connector|folder|embed):[^"'\s,\\]+""")
}
