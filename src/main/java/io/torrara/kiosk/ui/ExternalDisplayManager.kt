package io.torrara.kiosk.ui

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ExternalDisplaySettings
import io.torrara.kiosk.KioskConfig

/**
 * Watches for external displays and shows a [KioskPresentation] on each one.
 *
 * New displays are enabled by default. Per-display settings are keyed by the
 * display name, falling back to the displayId when the name is blank.
 */
class ExternalDisplayManager(
    private val context: Context,
    private val onDisplaysChanged: () -> Unit = {},
) {

    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val handler = Handler(Looper.getMainLooper())
    private val presentations = mutableMapOf<Int, KioskPresentation>()

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refreshSoon()
        override fun onDisplayRemoved(displayId: Int) {
            // A removed display is dismissed at once rather than after the refresh delay.
            presentations.remove(displayId)?.runCatching { dismiss() }
            refreshSoon()
        }
        override fun onDisplayChanged(displayId: Int) = refreshSoon()
    }

    fun start() {
        displayManager.registerDisplayListener(listener, handler)
        refresh()
    }

    fun stop() {
        runCatching { displayManager.unregisterDisplayListener(listener) }
        // A refresh still queued would present again after the stop.
        handler.removeCallbacks(refreshTask)
        presentations.values.forEach { presentation ->
            runCatching { presentation.dismiss() }
        }
        presentations.clear()
    }

    fun externalDisplays(): List<Display> {
        return displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .filter { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
    }

    // Two displays with the same non-blank name share one settings entry.
    fun keyFor(display: Display): String = display.name?.takeIf { it.isNotBlank() } ?: "display-${display.displayId}"

    private val refreshTask = Runnable { refresh() }

    /** Coalesce rapid display add/change bursts into a single refresh. */
    private fun refreshSoon() {
        handler.removeCallbacks(refreshTask)
        // Each new event restarts the 400 ms wait. For example, three events 100 ms apart give one
        // refresh 400 ms after the last.
        handler.postDelayed(refreshTask, 400)
    }

    /** Re-evaluates which external displays should have content presented on them. */
    fun refresh() {
        val config = ConfigManager.loadConfig(context)
        val displays = externalDisplays()
        val connectedIds = displays.map { it.displayId }.toSet()

        // Dismiss displays that are no longer connected.
        presentations.keys.toList().filterNot { it in connectedIds }.forEach { id ->
            presentations.remove(id)?.runCatching { dismiss() }
        }

        for (display in displays) {
            val settings = settingsFor(config, display)
            val existing = presentations[display.displayId]
            // Disabling drops the presentation entirely. Re-enabling builds a fresh one.
            if (!settings.enabled) {
                existing?.runCatching { dismiss() }
                presentations.remove(display.displayId)
                continue
            }
            // A tracked presentation that is no longer showing is rebuilt, and the new one
            // overwrites its map entry.
            if (existing != null && existing.isShowing) {
                existing.apply(settings, config)
            } else {
                runCatching {
                    // The presentation is stored only if show() and apply() both succeed. A failed
                    // display stays untracked and is tried again on the next refresh.
                    KioskPresentation(context, display, keyFor(display)).apply {
                        show()
                        apply(settings, config)
                        presentations[display.displayId] = this
                    }
                }.onFailure { error ->
                    Log.w(TAG, "Could not present on ${display.name}: ${error.message}")
                }
            }
        }

        // This runs after every refresh, even when nothing changed.
        onDisplaysChanged()
    }

    /**
     * Returns the persisted settings for this display, creating a default
     * (enabled) entry the first time a display is seen.
     */
    private fun settingsFor(config: KioskConfig, display: Display): ExternalDisplaySettings {
        val key = keyFor(display)
        val existing = config.display.externalDisplays.firstOrNull { it.displayKey == key }
        if (existing != null) return existing

        val fresh = ExternalDisplaySettings(
            displayKey = key,
            label = display.name ?: "External display",
            enabled = true,
        )
        // This mutates the loaded config and saves it, so the default is written only the first
        // time a key is seen.
        config.display.externalDisplays.add(fresh)
        // Persist the new entry.
        ConfigManager.saveConfig(context, config)
        return fresh
    }

    private companion object {
        const val TAG = "ExternalDisplay"
    }
}
