/*
 * Holds power and screen options as a Gson-mapped data class; the SerializedName keys fix the JSON
 * field names, so renaming a Kotlin property does not change the stored format.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and Gson
 * keeps these defaults for keys missing from the JSON.
 */
data class PowerSettings(
    @SerializedName("brightness") var brightness: Int = -1,
    @SerializedName("keepScreenOn") var keepScreenOn: Boolean = true,
    @SerializedName("screenOffMinutes") var screenOffMinutes: Int = 0,
    @SerializedName("wakeAt") var wakeAt: String = "",
    @SerializedName("sleepAt") var sleepAt: String = "",
    @SerializedName("wakeOnPowerConnect") var wakeOnPowerConnect: Boolean = true,
    @SerializedName("allowWake") var allowWake: Boolean = true,
    @SerializedName("respectScheduleOnWake") var respectScheduleOnWake: Boolean = true
)
