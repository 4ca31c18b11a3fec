/*
 * Holds reload timing, idle handling, error retry and browser-data clearing options as a mutable
 * data class whose Gson JSON keys match the property names.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; the numeric
 * fields default to 0 except errorRetrySeconds at 30, and only onNetworkReconnect and
 * afterPageError start true.
 */
data class ReloadSettings(
    @SerializedName("intervalSeconds") var intervalSeconds: Int = 0,
    @SerializedName("idleSeconds") var idleSeconds: Int = 0,
    @SerializedName("idleAction") var idleAction: IdleAction = IdleAction.RELOAD,
    @SerializedName("onNetworkReconnect") var onNetworkReconnect: Boolean = true,
    @SerializedName("afterPageError") var afterPageError: Boolean = true,
    @SerializedName("errorRetrySeconds") var errorRetrySeconds: Int = 30,
    @SerializedName("startupDelaySeconds") var startupDelaySeconds: Int = 0,
    @SerializedName("reloadCurrentPage") var reloadCurrentPage: Boolean = false,
    @SerializedName("skipIfOnStartUrl") var skipIfOnStartUrl: Boolean = false,
    @SerializedName("clearCache") var clearCache: Boolean = false,
    @SerializedName("clearWebStorage") var clearWebStorage: Boolean = false,
    @SerializedName("clearCookies") var clearCookies: Boolean = false,
    @SerializedName("clearHistory") var clearHistory: Boolean = false,
)
