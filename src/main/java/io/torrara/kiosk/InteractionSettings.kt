/*
 * Gson-mapped touch, on-screen keyboard and text-selection switches; the first two default on and
 * text selection defaults off.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

data class InteractionSettings(
    @SerializedName("touchEnabled") var touchEnabled: Boolean = true,
    @SerializedName("virtualKeyboard") var virtualKeyboard: Boolean = true,
    @SerializedName("textSelection") var textSelection: Boolean = false,
)
