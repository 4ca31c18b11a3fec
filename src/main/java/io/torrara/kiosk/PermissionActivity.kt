package io.torrara.kiosk

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Asks for the runtime permissions [DeviceStatus] reports as missing (camera, microphone, fine
 * location, Bluetooth connect), then leads to the overlay and write-settings screens when those
 * are off. Started by the REQUEST_PERMISSIONS broadcast and the settings action.
 */
class PermissionActivity : AppCompatActivity() {

    private val requestRuntime =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { openSystemScreens() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity is already waiting on the request it made.
        if (savedInstanceState != null) return

        val status = DeviceController.getDeviceStatus(this)
        val missing = buildList {
            if (!status.cameraPermission) add(Manifest.permission.CAMERA)
            if (!status.microphonePermission) add(Manifest.permission.RECORD_AUDIO)
            if (!status.locationPermission) add(Manifest.permission.ACCESS_FINE_LOCATION)
            // Before API 31 Bluetooth is an install-time permission, with nothing to ask for.
            if (!status.bluetoothPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        if (missing.isEmpty()) openSystemScreens() else requestRuntime.launch(missing.toTypedArray())
    }

    /** The overlay and write-settings permissions are granted on system screens, not by a prompt. */
    private fun openSystemScreens() {
        val status = DeviceController.getDeviceStatus(this)
        val app = Uri.parse("package:$packageName")
        if (!status.drawOverlayPermission) startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app))
        if (!status.writeSettingsPermission) startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, app))
        finish()
    }
}
