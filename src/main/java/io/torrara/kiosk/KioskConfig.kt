/*
 * Holds the kiosk's settings as one object, grouped into nested sections plus a few top-level
 * values, and converts it to and from JSON with Gson. toJson and fromJson form a round trip, and a
 * parse that fails yields null instead of an exception.
 */
package io.torrara.kiosk

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class KioskConfig(
    @SerializedName("general") var general: GeneralSettings = GeneralSettings(),
    @SerializedName("display") var display: DisplaySettings = DisplaySettings(),
    @SerializedName("toolbar") var toolbar: ToolbarSettings = ToolbarSettings(),
    @SerializedName("pageContent") var pageContent: PageContentSettings = PageContentSettings(),
    @SerializedName("admin") var admin: AdminSettings = AdminSettings(),
    @SerializedName("media") var media: MediaSettings = MediaSettings(),
    @SerializedName("proof") var proof: ProofSettings = ProofSettings(),
    var adminPin: String = "1234",
    var brightness: Int = 255,
    var preventLock: Boolean = true,
    var screenTimeout: Int = 30
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        // Returns null on malformed JSON instead of throwing.
        fun fromJson(json: String): KioskConfig? =
            try {
                Gson().fromJson(json, KioskConfig::class.java)
            } catch (e: Exception) {
                Log.w("KioskConfig", "Malformed config JSON", e)
                null
            }
    }
}
