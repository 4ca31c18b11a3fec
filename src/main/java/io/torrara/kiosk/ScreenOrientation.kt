/*
 * Maps each orientation preset, stored by Gson under its serialized string name, to the Android
 * ActivityInfo orientation constant held in value.
 */
package io.torrara.kiosk

import android.content.pm.ActivityInfo
import com.google.gson.annotations.SerializedName

/** Orientation presets, each mapped to an Android screen-orientation constant. */
enum class ScreenOrientation(val value: Int) {
    /**
     * The four rotation presets share their constants with the four named presets below, so
     * ROTATION_0 and PORTRAIT give the same value.
     */
    @SerializedName("rotation_0")       ROTATION_0(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    @SerializedName("rotation_90")      ROTATION_90(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    @SerializedName("rotation_180")     ROTATION_180(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    @SerializedName("rotation_270")     ROTATION_270(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    /**
     * LOCKED keeps the rotation the screen has when it is applied, while UNLOCKED follows the
     * sensor.
     */
    @SerializedName("locked")           LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),
    @SerializedName("unlocked")         UNLOCKED(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    @SerializedName("portrait")         PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    @SerializedName("landscape")        LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    @SerializedName("reverse_portrait") REVERSE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    @SerializedName("reverse_landscape") REVERSE_LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
    @SerializedName("auto")             AUTO(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
}
