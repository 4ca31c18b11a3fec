/*
 * Holds the kiosk's display configuration as a mutable tree that Gson maps to JSON; each
 * @SerializedName ties a property to a fixed key, so renaming a property keeps the stored format.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; this lets Gson
 * keep these defaults, including a fresh list for each instance, for any key absent from the JSON.
 */
data class DisplaySettings(
    @SerializedName("theme") var theme: ThemeType = ThemeType.GIRAFFE_ORANGE,
    @SerializedName("themeMode") var themeMode: ThemeMode = ThemeMode.DARK,
    @SerializedName("lockScreenOrientation") var lockScreenOrientation: Boolean = true,
    @SerializedName("orientation") var orientation: ScreenOrientation = ScreenOrientation.LANDSCAPE,
    @SerializedName("fullScreenMode") var fullScreenMode: Boolean = true,
    @SerializedName("backButtonTogglesFullscreen") var backButtonTogglesFullscreen: Boolean = false,
    @SerializedName("screenSaver") var screenSaver: ScreenSaverSettings = ScreenSaverSettings(),
    @SerializedName("power") var power: PowerSettings = PowerSettings(),
    @SerializedName("interaction") var interaction: InteractionSettings = InteractionSettings(),
    @SerializedName("externalDisplays") var externalDisplays: MutableList<ExternalDisplaySettings> = ArrayList(),
    @SerializedName("primaryLayoutId") var primaryLayoutId: String = "",
    @SerializedName("layouts") var layouts: MutableList<ScreenLayout> = ArrayList(),
    @SerializedName("playlists") var playlists: MutableList<MediaPlaylist> = ArrayList()
)
