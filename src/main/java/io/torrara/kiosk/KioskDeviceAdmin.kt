/*
 * Lets the kiosk switch its screen off through Android device administration instead of only
 * dimming it. The receiver callbacks only log or return a warning text, and the companion helpers
 * do the work. enableIntent asks the user to grant admin, isActive checks that grant, and lockNow
 * locks the screen only once the grant exists. isActive and lockNow turn any thrown failure into
 * false.
 */
package io.torrara.kiosk

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class KioskDeviceAdmin : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.i(TAG, "Device administration enabled; the panel can now sleep its screen")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.w(TAG, "Device administration disabled; sleep falls back to dimming")
    }

    // Shown to an operator who tries to switch it off.
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "Turning this off means the panel can only dim its screen at night, not switch it off."

    companion object {
        private const val TAG = "KioskDeviceAdmin"

        fun component(context: Context): ComponentName =
            ComponentName(context, KioskDeviceAdmin::class.java)

        /**
         * Catching Throwable means a missing or failing policy service reads as inactive instead
         * of crashing the caller.
         */
        fun isActive(context: Context): Boolean = try {
            (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isAdminActive(component(context))
        } catch (e: Throwable) {
            false
        }

        /**
         * Locks the panel immediately. Returns false when admin is not active or
         * the call fails.
         */
        fun lockNow(context: Context): Boolean = try {
            // This check comes first because DevicePolicyManager.lockNow throws SecurityException
            // for an app that is not an active admin, and the outer catch covers any other
            // refusal.
            if (!isActive(context)) {
                false
            } else {
                (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                    .lockNow()
                true
            }
        } catch (e: Throwable) {
            Log.w(TAG, "lockNow refused: ${e.message}")
            false
        }

        /**
         * Intent that asks the user to grant device administration to this receiver.
         */
        fun enableIntent(context: Context): Intent =
            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                // This names the same component that isActive checks, so granting through this
                // prompt is what makes lockNow work.
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context))
                putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Lets this panel switch its screen off on a schedule, instead of only " +
                        "dimming it. No other administrative power is requested."
                )
            }
    }
}
