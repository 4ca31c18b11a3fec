/*
 * Theme modes that Gson stores under lowercase names such as "auto".
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

enum class ThemeMode {
    @SerializedName("dark") DARK,
    @SerializedName("light") LIGHT,
    @SerializedName("auto") AUTO
}
