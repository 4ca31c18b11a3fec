package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * One entry in the playlist.
 */
data class PlaylistItem(
    @SerializedName("id") var id: String = "",
    @SerializedName("source") var source: String = "",
    @SerializedName("kind") var kind: String = "image",
    @SerializedName("label") var label: String = "",
    @SerializedName("durationMs") var durationMs: Long = 10_000,
    @SerializedName("startMs") var startMs: Long = 0,
    @SerializedName("transition") var transition: String = "fade",
    @SerializedName("transitionMs") var transitionMs: Long = 600,
    @SerializedName("fit") var fit: String = "contain",
    @SerializedName("muted") var muted: Boolean = true,
    @SerializedName("volume") var volume: Int = 100,
    @SerializedName("enabled") var enabled: Boolean = true,
    @SerializedName("from") var from: Long = 0,
    @SerializedName("until") var until: Long = 0,
    @SerializedName("settings") var settings: MutableMap<String, String> = mutableMapOf()
)
