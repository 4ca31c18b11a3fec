/*
 * Eight color themes, each stored by Gson under its lowercase name and mapped to colors by
 * ThemeConfig.getThemeConfig.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * New entries need a getThemeConfig branch, because its when has no else.
 */
enum class ThemeType {
    @SerializedName("giraffe_orange") GIRAFFE_ORANGE,
    @SerializedName("giraffe_brown") GIRAFFE_BROWN,
    @SerializedName("giraffe_yellow") GIRAFFE_YELLOW,
    @SerializedName("giraffe_green") GIRAFFE_GREEN,
    @SerializedName("giraffe_purple") GIRAFFE_PURPLE,
    @SerializedName("giraffe_blue") GIRAFFE_BLUE,
    @SerializedName("system_primary") SYSTEM_PRIMARY,
    @SerializedName("system_secondary") SYSTEM_SECONDARY
}
