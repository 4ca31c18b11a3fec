/*
 * Settings for one external display, held in DisplaySettings.externalDisplays and mapped to fixed
 * JSON keys by Gson.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Defaults on every field give Gson a no-argument constructor, so absent keys keep these values.
 */
data class ExternalDisplaySettings(
    @SerializedName("displayKey") var displayKey: String = "",
    @SerializedName("label") var label: String = "",
    @SerializedName("enabled") var enabled: Boolean = true,
    @SerializedName("url") var url: String = "",
    @SerializedName("mirrorPrimary") var mirrorPrimary: Boolean = false,
    @SerializedName("zoomPercent") var zoomPercent: Int = 100,
    @SerializedName("reloadSeconds") var reloadSeconds: Int = 0,
    @SerializedName("layoutId") var layoutId: String = ""
)
