/*
 * Holds admin credentials, device name and lockdown options under JSON keys fixed by the Gson
 * annotations.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Properties are mutable, so a loaded instance can be edited in place and then saved.
 */
data class AdminSettings(
    @SerializedName("adminPin") var adminPin: String = "1234",
    @SerializedName("webUsername") var webUsername: String = "admin",
    @SerializedName("webPassword") var webPassword: String = "",
    @SerializedName("mediaSigningKey") var mediaSigningKey: String = "",
    @SerializedName("pinIsDefault") var pinIsDefault: Boolean = true,
    @SerializedName("deviceName") var deviceName: String = "Kiosk Display",
    @SerializedName("lockdown") var lockdown: LockdownSettings = LockdownSettings()
)
