package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson keeps these defaults for keys missing from stored JSON.
 */
data class ToolbarSettings(
    @SerializedName("alwaysHideToolbar") var alwaysHideToolbar: Boolean = false,
    @SerializedName("showToolbarOnSwipeDown") var showToolbarOnSwipeDown: Boolean = true,
    @SerializedName("browserControls") var browserControls: BrowserControls = BrowserControls()
)

data class BrowserControls(
    @SerializedName("refreshButton") var refreshButton: Boolean = true,
    @SerializedName("backIcon") var backIcon: Boolean = true
)
