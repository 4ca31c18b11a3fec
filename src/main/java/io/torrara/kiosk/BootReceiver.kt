package io.torrara.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Brings the panel up after boot (a power cut) when lockdown's launch-on-boot is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!ConfigManager.loadConfig(context).admin.lockdown.launchOnBoot) return
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
