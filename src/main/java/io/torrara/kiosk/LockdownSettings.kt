/*
 * Holds the kiosk lockdown options mapped to JSON: which system bars to hide, PIN-guarded exit,
 * lockscreen and boot behaviour, crash restart, key and screenshot blocking, and allowed apps.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every flag defaults to on except volume-key and screenshot blocking, revealSeconds defaults to
 * 5, and allowedApps starts empty.
 */
data class LockdownSettings(
    @SerializedName("hideStatusBar") var hideStatusBar: Boolean = true,
    @SerializedName("hideNavigationBar") var hideNavigationBar: Boolean = true,
    @SerializedName("requirePinForExit") var requirePinForExit: Boolean = true,
    @SerializedName("showOverLockscreen") var showOverLockscreen: Boolean = true,
    @SerializedName("turnScreenOnWhenLocked") var turnScreenOnWhenLocked: Boolean = true,
    @SerializedName("revealSeconds") var revealSeconds: Int = 5,
    @SerializedName("launchOnBoot") var launchOnBoot: Boolean = true,
    @SerializedName("restartAfterCrash") var restartAfterCrash: Boolean = true,
    @SerializedName("disableVolumeKeys") var disableVolumeKeys: Boolean = false,
    @SerializedName("blockScreenshots") var blockScreenshots: Boolean = false,
    @SerializedName("allowedApps") var allowedApps: MutableList<String> = mutableListOf()
)
