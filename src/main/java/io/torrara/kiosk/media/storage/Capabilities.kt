package io.torrara.kiosk.media.storage

/**
 * What a backend can do.
 */
data class Capabilities(
    val list: Boolean = true,
    val read: Boolean = true,
    val rangedRead: Boolean = false,
    val write: Boolean = false,
    val delete: Boolean = false,
    val recursiveDelete: Boolean = false,
    val mkdir: Boolean = false,
    val rename: Boolean = false,
    val move: Boolean = false,
    val serverSideCopy: Boolean = false,
    /**
     * Whether the backend allows a copy within itself; when false,
     * [copyable] is false regardless of the other flags.
     */
    val copyWithin: Boolean = true,
    val realDirectories: Boolean = true,
    val emptyFolderPlaceholder: Boolean = false,
    val maxUploadBytes: Long = 0,
) {
    /**
     * Copy is possible on this backend when it allows copies within itself and
     * either copies server-side or can both read and write.
     */
    fun copyable(): Boolean = copyWithin && (serverSideCopy || (read && write))

    /** Move needs either a native move/rename or copy + delete. */
    fun moveable(): Boolean = move || rename || (read && write && delete)
}
