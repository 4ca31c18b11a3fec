/*
 * Loads the kiosk config once in onCreate and builds one switch row per launchable package. Each
 * switch edits the lockdown allow list held in that loaded config. Nothing is written until
 * onPause, which saves the whole config and broadcasts CONFIG_CHANGED within this package. Each
 * time the window regains focus, the lockdown flags are applied again to hide the status and
 * navigation bars.
 */
package io.torrara.kiosk

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import io.torrara.kiosk.ui.Lockdown

/**
 * Lists the installed launcher apps and lets the admin toggle which of them
 * are in the lockdown allow list.
 */
class AllowedAppsActivity : AppCompatActivity() {

    private lateinit var config: KioskConfig
    private lateinit var rows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allowed_apps)

        config = ConfigManager.loadConfig(this)
        rows = findViewById(R.id.allowedAppRows)

        // Keep the rows clear of the soft keyboard.
        Lockdown.applyImeInsets(rows)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        render()
    }

    private fun render() {
        val allowed = config.admin.lockdown.allowedApps

        // Launchable apps other than this one, one entry per package, sorted by label.
        val apps = packageManager
            .queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                0
            )
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map {
                Triple(
                    it.loadLabel(packageManager).toString(),
                    it.activityInfo.packageName,
                    it.loadIcon(packageManager)
                )
            }
            .sortedBy { it.first.lowercase() }

        // Counts every stored package, including apps that are no longer installed. For example, 3
        // stored entries (one uninstalled) with 10 listed apps shows "3 of 10 allowed".
        findViewById<TextView>(R.id.allowedAppsCount).text =
            "${allowed.size} of ${apps.size} allowed"

        val inflater = LayoutInflater.from(this)
        // Clears earlier rows so that a second render doesn't duplicate them.
        rows.removeAllViews()
        for ((label, pkg, icon) in apps) {
            val row = inflater.inflate(R.layout.item_allowed_app, rows, false)
            row.findViewById<ImageView>(R.id.appIcon).setImageDrawable(icon)
            row.findViewById<TextView>(R.id.appName).text = label
            row.findViewById<TextView>(R.id.appPackage).text = pkg

            val toggle = row.findViewById<SwitchCompat>(R.id.appSwitch)
            // Set before the listener is attached, so this initial state doesn't fire an add.
            toggle.isChecked = allowed.contains(pkg)
            toggle.setOnCheckedChangeListener { _, checked ->
                if (checked) {
                    // The guard keeps the list free of duplicates when the package is already
                    // present.
                    if (!allowed.contains(pkg)) allowed.add(pkg)
                } else {
                    allowed.remove(pkg)
                }
                // Recomputed from the list size on each change rather than adjusted by one.
                findViewById<TextView>(R.id.allowedAppsCount).text =
                    "${allowed.size} of ${apps.size} allowed"
            }
            // Tapping anywhere on the row flips the switch, which runs the same listener.
            row.setOnClickListener { toggle.toggle() }
            rows.addView(row)
        }
    }

    override fun onPause() {
        super.onPause()
        // Persist the allow list and tell the rest of the app it changed.
        ConfigManager.saveConfig(this, config)
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(packageName))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applies only when focus returns, such as after a dialog closes.
        if (!hasFocus) return
        val l = config.admin.lockdown
        Lockdown.apply(this, l.hideStatusBar, l.hideNavigationBar)
    }
}
