/*
 * Holds the general kiosk options as a Gson-mapped record, with each field bound to a fixed JSON
 * key and given a default.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and keys missing from
 * the JSON keep these values.
 */
data class GeneralSettings(
    @SerializedName("kioskUrl") var kioskUrl: String = "",
    @SerializedName("kioskTitle") var kioskTitle: String = "TorraRa",
    @SerializedName("hyperlinkSound") var hyperlinkSound: Boolean = false,
    @SerializedName("idlePageTimeout") var idlePageTimeout: Boolean = false,
    @SerializedName("timeoutMinutes") var timeoutMinutes: Int = 30,
    @SerializedName("alwaysReload") var alwaysReload: Boolean = false,
    @SerializedName("reloadOnScreenOn") var reloadOnScreenOn: Boolean = false,
    @SerializedName("autoRotate") var autoRotate: Boolean = false,
    @SerializedName("reload") var reload: ReloadSettings = ReloadSettings(),
)
