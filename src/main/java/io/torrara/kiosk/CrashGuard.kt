package io.torrara.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.system.exitProcess

/**
 * Catches an uncaught crash on any thread and, when the admin's "Auto-restart after a
 * crash" lockdown flag is on, schedules a relaunch of the kiosk before the process dies.
 *
 * Chains to the previous handler afterwards so the platform's own crash reporting
 * still sees the failure.
 */
class CrashGuard(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e(TAG, "Uncaught exception; relaunching the kiosk", throwable)
        try {
            val restart = ConfigManager.loadConfig(context).admin.lockdown.restartAfterCrash
            if (restart) {
                val relaunch = Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pending = PendingIntent.getActivity(
                    context, RELAUNCH_REQUEST, relaunch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
                )
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // A short delay lets the dying process finish tearing down before
                // the kiosk launches again.
                alarm.set(AlarmManager.RTC, System.currentTimeMillis() + RELAUNCH_DELAY_MS, pending)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not schedule the relaunch", e)
        }
        previous?.uncaughtException(thread, throwable)
        exitProcess(2)
    }

    companion object {
        private const val TAG = "CrashGuard"
        private const val RELAUNCH_REQUEST = 1001
        private const val RELAUNCH_DELAY_MS = 1500L

        fun install(context: Context) {
            val existing = Thread.getDefaultUncaughtExceptionHandler()
            if (existing is CrashGuard) return   // already installed; don't double-wrap.
            Thread.setDefaultUncaughtExceptionHandler(CrashGuard(context.applicationContext, existing))
        }
    }
}
