/*
 * Sets the app-wide light or dark mode from the saved display theme when the process starts, then
 * installs CrashGuard.
 */
package io.torrara.kiosk

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class KioskApp : Application() {

    override fun onCreate() {
        super.onCreate()
        applyThemeMode(ConfigManager.loadConfig(this).display.themeMode)
        CrashGuard.install(this)
    }

    companion object {
        /**
         * AUTO maps to following the system's night setting rather than a fixed mode.
         */
        fun applyThemeMode(mode: ThemeMode) {
            AppCompatDelegate.setDefaultNightMode(
                when (mode) {
                    ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                    ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                    ThemeMode.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
            )
        }
    }
}
