package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/** Orientation presets, each mapped to an Android screen-orientation constant. */
enum class ScreenOrientation(val value: Int) {
    /**
     * Values repeat across constants, so a value cannot be mapped back to a single constant. The
     * serialized names are the stored form.
     */
    @SerializedName("rotation_0")       ROTATION_0(1),   // SCREEN_ORIENTATION_PORTRAIT    = 1
    @SerializedName("rotation_90")      ROTATION_90(0),  // SCREEN_ORIENTATION_LANDSCAPE   = 0
    @SerializedName("rotation_180")     ROTATION_180(9), // SCREEN_ORIENTATION_REVERSE_PORTRAIT    = 9
    @SerializedName("rotation_270")     ROTATION_270(8), // SCREEN_ORIENTATION_REVERSE_LANDSCAPE   = 8
    /**
     * Android's SCREEN_ORIENTATION_LOCKED is 14 and SCREEN_ORIENTATION_SENSOR is 4.
     */
    @SerializedName("locked")           LOCKED(14),
    @SerializedName("unlocked")         UNLOCKED(4),
    @SerializedName("portrait")         PORTRAIT(1),
    @SerializedName("landscape")        LANDSCAPE(0),
    @SerializedName("reverse_portrait") REVERSE_PORTRAIT(9),
    @SerializedName("reverse_landscape") REVERSE_LANDSCAPE(8),
    @SerializedName("auto")             AUTO(-1)          // SCREEN_ORIENTATION_UNSPECIFIED = -1
}
