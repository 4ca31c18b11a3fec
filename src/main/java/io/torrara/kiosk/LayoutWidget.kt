/*
 * Describes one layout widget mapped to JSON: its type, grid position, size, visibility and string
 * settings.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Defaults describe a visible web widget at 0,0 with w 12 and h 8.
 */
data class LayoutWidget(
    @SerializedName("id") var id: String = "",
    @SerializedName("type") var type: String = "web",
    @SerializedName("x") var x: Int = 0,
    @SerializedName("y") var y: Int = 0,
    @SerializedName("w") var w: Int = 12,
    @SerializedName("h") var h: Int = 8,
    @SerializedName("visible") var visible: Boolean = true,
    @SerializedName("settings") var settings: Map<String, String> = mutableMapOf()
)
