package io.torrara.kiosk

import android.app.Dialog
import android.widget.TextView

// Ticks the PIN dialog countdown once per second and closes the dialog when time runs out.
class PinCountdownRunnable(private val activity: MainActivity, private val tvCountdown: TextView?, private val dialog: Dialog) : Runnable {
    override fun run() {
        // Decrements before display, so the first tick shows one second less than the starting
        // value.
        activity.pinSecondsLeft--
        tvCountdown?.text = "${activity.pinSecondsLeft}s"
        if (activity.pinSecondsLeft <= 0) {
            // If the dialog was already closed, expiry does nothing more.
            if (dialog.isShowing) {
                activity.dismissPinDialog()
                activity.showToast("Session timed out")
            }
        } else {
            // Reschedules only while time remains; reaching zero ends the loop.
            activity.handler.postDelayed(this, 1000)
        }
    }
}
