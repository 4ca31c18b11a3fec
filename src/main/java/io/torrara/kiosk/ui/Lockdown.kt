package io.torrara.kiosk.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Immersive system-bar and lockscreen helpers for the kiosk window. */
object Lockdown {
    /**
     * Applies the immersive configuration. When [imeVisible] is true (the on-screen keyboard is
     * open), this is a no-op. Otherwise the edge-to-edge window is re-asserted and the bars hidden per settings.
     */
    fun apply(activity: Activity, hideStatus: Boolean, hideNavigation: Boolean) {
        val window = activity.window
        // Don't override anything while the IME is up.
        if (imeVisible(activity)) return

        // Re-assert edge-to-edge every time.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        var hide = 0
        if (hideStatus) hide = hide or WindowInsetsCompat.Type.statusBars()
        if (hideNavigation) hide = hide or WindowInsetsCompat.Type.navigationBars()
        if (hide != 0) controller.hide(hide)
        val show = WindowInsetsCompat.Type.systemBars() and hide.inv()
        if (show != 0) controller.show(show)
    }

    /** True while the soft keyboard (IME) is on screen. */
    fun imeVisible(activity: Activity): Boolean {
        val decor = activity.window?.decorView ?: return false
        return ViewCompat.getRootWindowInsets(decor)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
    }

    /**
     * Watches the IME and, the moment it closes, re-asserts the immersive state. This covers the
     * case where closing the keyboard happens without a focus change or window-layout pass, so no
     * other hook would fire.
     */
    fun reassertWhenImeCloses(activity: Activity, hideStatus: Boolean, hideNavigation: Boolean) {
        val decor = activity.window?.decorView ?: return
        var wasVisible = false
        ViewCompat.setOnApplyWindowInsetsListener(decor) { view, insets ->
            val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Falling edge of the IME — re-apply immersive after the insets settle.
            if (wasVisible && !visible) {
                view.post { apply(activity, hideStatus, hideNavigation) }
            }
            wasVisible = visible
            insets
        }
    }

    /**
     * Re-hides the system bars on the next frame, without relying on a window-focus change.
     * Safe to call freely; a no-op when bar-hiding is off.
     */
    fun reassert(activity: Activity, hideStatus: Boolean, hideNavigation: Boolean) {
        if (hideStatus || hideNavigation) {
            activity.window.decorView.post { apply(activity, hideStatus, hideNavigation) }
        }
    }

    /** Temporarily reveals the bars, rolling back after [millis]. */
    fun revealTemporarily(
        activity: Activity,
        millis: Long,
        hideStatus: Boolean,
        hideNavigation: Boolean
    ) {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
        window.decorView.postDelayed(
            { apply(activity, hideStatus, hideNavigation) },
            millis
        )
    }

    /**
     * Shows the kiosk over the lockscreen and (optionally) wakes the screen.
     */
    fun applyLockscreenVisibility(activity: Activity, showOverLockscreen: Boolean, turnScreenOn: Boolean) {
        activity.setShowWhenLocked(showOverLockscreen)
        activity.setTurnScreenOn(turnScreenOn)
        if (showOverLockscreen) {
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        } else {
            activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
        if (turnScreenOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /**
     * Makes the soft keyboard reliable in immersive mode. We listen for IME insets and pad the
     * view's bottom by the larger of the keyboard height and the system-bar inset, so the focused
     * field is lifted clear.
     */
    fun applyImeInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Keep clear of whichever is larger: keyboard or the bottom nav bar.
            val bottom = maxOf(ime.bottom, bars.bottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    /** True when the status bar or the navigation bar is currently hidden. */
    fun barsHidden(activity: Activity): Boolean {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return false
        return !insets.isVisible(WindowInsetsCompat.Type.statusBars()) ||
            !insets.isVisible(WindowInsetsCompat.Type.navigationBars())
    }
}
