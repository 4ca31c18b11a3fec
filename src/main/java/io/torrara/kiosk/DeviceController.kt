/*
 * Gathers permissions, screen settings, battery, Wi-Fi, keyboard and orientation into a
 * DeviceStatus through the single call getDeviceStatus. Each call reads system services and
 * Settings afresh and keeps no state between calls. Only preventLock comes from the saved config
 * via ConfigManager.loadConfig rather than from the system.
 */
package io.torrara.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

object DeviceController {
    fun getDeviceStatus(context: Context): DeviceStatus {
        val cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val micPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // The permission checked depends on API level: BLUETOOTH_CONNECT from Android 12 (S)
        // onward, the legacy BLUETOOTH permission before that.
        val btPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }

        val overlayEnabled = Settings.canDrawOverlays(context)
        val writeEnabled = Settings.System.canWrite(context)

        // Falls back to 128 on the 0–255 brightness scale when the setting can't be read.
        var currentBrightness = 128
        try {
            currentBrightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {}

        // Falls back to 30 seconds if the timeout read throws.
        var currentTimeout = 30
        try {
            val timeoutMs = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
            // The setting is in milliseconds, and integer division truncates it to seconds, e.g.
            // 60000 gives 60 and 1500 gives 1.
            currentTimeout = timeoutMs / 1000
        } catch (e: Exception) {}

        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Battery capacity is a percentage.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val isCharging = batteryManager.isCharging

        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val caps = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        // True when the active network is wifi and has the internet capability.
        val isWifiConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

        val ipInt = wifiInfo.ipAddress
        val ipAddress = String.format(
            "%d.%d.%d.%d",
            (ipInt and 0xff),
            (ipInt shr 8 and 0xff),
            (ipInt shr 16 and 0xff),
            (ipInt shr 24 and 0xff)
        )

        val config = ConfigManager.loadConfig(context)
        val resConfig = context.resources.configuration
        // Any orientation other than landscape or portrait, such as undefined, is reported as
        // AUTO.
        val currentOrientation = when (resConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> ScreenOrientation.LANDSCAPE
            Configuration.ORIENTATION_PORTRAIT -> ScreenOrientation.PORTRAIT
            else -> ScreenOrientation.AUTO
        }

        // hasPhysicalKeyboard is true for every keyboard type except KEYBOARD_NOKEYS, including an
        // undefined one.
        return DeviceStatus(
            cameraPermission = cameraPermission,
            locationPermission = locationPermission,
            microphonePermission = micPermission,
            bluetoothPermission = btPermission,
            drawOverlayPermission = overlayEnabled,
            writeSettingsPermission = writeEnabled,
            brightness = currentBrightness,
            screenTimeout = currentTimeout,
            preventLock = config.preventLock,
            batteryLevel = batteryLevel,
            isCharging = isCharging,
            wifiConnected = isWifiConnected,
            hasPhysicalKeyboard = resConfig.keyboard != Configuration.KEYBOARD_NOKEYS,
            ipAddress = ipAddress,
            currentOrientation = currentOrientation
        )
    }
}
