package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson keeps these defaults for keys missing from stored JSON.
 * urls is a comma-separated list (ScreenSaverActivity splits it).
 */
data class ScreenSaverSettings(
    @SerializedName("enabled") var enabled: Boolean = false,
    @SerializedName("timeoutMinutes") var timeoutMinutes: Int = 5,
    @SerializedName("type") var type: ScreenSaverType = ScreenSaverType.IMAGE,
    @SerializedName("randomizeImages") var randomizeImages: Boolean = false,
    @SerializedName("slideDelaySeconds") var slideDelaySeconds: Int = 10,
    @SerializedName("urls") var urls: String = ""
)

/**
 * Configs store the lowercase names; changing one breaks previously saved values.
 */
enum class ScreenSaverType {
    @SerializedName("image") IMAGE,
    @SerializedName("video") VIDEO,
    @SerializedName("url") URL,
    @SerializedName("file") FILE
}
