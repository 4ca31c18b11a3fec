/*
 * Models a named playlist of items mapped to JSON, with shuffle and loop flags and an update
 * timestamp.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

data class MediaPlaylist(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "Untitled playlist",
    @SerializedName("items") var items: MutableList<PlaylistItem> = mutableListOf(),
    @SerializedName("shuffle") var shuffle: Boolean = false,
    @SerializedName("loop") var loop: Boolean = true,
    @SerializedName("updatedAt") var updatedAt: Long = 0L
) {
    /**
     * Only enabled items count, so disabled entries add nothing, and an empty list gives 0.
     */
    fun durationMs(): Long = items.filter { it.enabled }.sumOf { it.durationMs }
}
