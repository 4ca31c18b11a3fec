/*
 * Lists what can happen when the kiosk is idle, each choice stored under its snake-case JSON name.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

enum class IdleAction {
    @SerializedName("reload") RELOAD,
    @SerializedName("home") HOME,
    @SerializedName("screen_off") SCREEN_OFF,
    @SerializedName("screensaver") SCREENSAVER,
    @SerializedName("nothing") NOTHING
}
