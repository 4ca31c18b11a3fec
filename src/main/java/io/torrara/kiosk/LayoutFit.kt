package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * How a layout is scaled to the physical display.
 */
enum class LayoutFit {
    /**
     * The serialized names are the stored values; changing them breaks reading saved layouts.
     */
    @SerializedName("responsive") RESPONSIVE,
    @SerializedName("aspect") ASPECT,
    @SerializedName("exact") EXACT,
}
