/*
 * Holds one snapshot of the kiosk's permissions, display settings, battery, network and
 * orientation, and serializes it to JSON; only hasPhysicalKeyboard has a default value.
 */
package io.torrara.kiosk

import com.google.gson.Gson

data class DeviceStatus(
    val cameraPermission: Boolean,
    val locationPermission: Boolean,
    val microphonePermission: Boolean,
    val bluetoothPermission: Boolean,
    val drawOverlayPermission: Boolean,
    val writeSettingsPermission: Boolean,
    val brightness: Int,
    val screenTimeout: Int,
    val preventLock: Boolean,
    val batteryLevel: Int,
    val isCharging: Boolean,
    val wifiConnected: Boolean,
    val hasPhysicalKeyboard: Boolean = false,
    val ipAddress: String,
    val currentOrientation: ScreenOrientation
) {
    /**
     * Gson writes each property under its Kotlin name as the JSON key.
     */
    fun toJson(): String = Gson().toJson(this)
}
