package io.torrara.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Calls [onConnected] when power is connected and the power settings let that wake the screen. */
class PowerReceiver(private val onConnected: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_POWER_CONNECTED) return
        if (ConfigManager.loadConfig(context).display.power.wakeOnPowerConnect) onConnected()
    }
}
