package io.torrara.kiosk

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.torrara.kiosk.ui.Lockdown
import io.torrara.kiosk.ui.resolveToken

/**
 * Lists the installed apps on the lockdown allow list, and nothing else, and launches the one
 * tapped. Reached from the navbar and the settings, behind the PIN when lockdown asks.
 */
class AppDrawerActivity : AppCompatActivity() {

    private lateinit var config: KioskConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = ConfigManager.loadConfig(this)
        val allowed = config.admin.lockdown.allowedApps
        val size = (48 * resources.displayMetrics.density).toInt()

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(size / 3, size / 3, size / 3, size / 3)
        }
        packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName in allowed }
            .distinctBy { it.activityInfo.packageName }
            .sortedBy { it.loadLabel(packageManager).toString().lowercase() }
            .forEach { app ->
                val pkg = app.activityInfo.packageName
                list.addView(TextView(this).apply {
                    text = app.loadLabel(packageManager)
                    tag = pkg
                    textSize = 18f
                    gravity = Gravity.CENTER_VERTICAL
                    compoundDrawablePadding = size / 3
                    setPadding(0, size / 6, 0, size / 6)
                    val icon = app.loadIcon(packageManager).apply { setBounds(0, 0, size, size) }
                    setCompoundDrawablesRelative(icon, null, null, null)
                    setOnClickListener { launch(pkg) }
                })
            }
        if (list.childCount == 0) {
            list.addView(TextView(this).apply {
                text = "No apps are allowed yet. Pick them under Settings, Allowed apps."
                setTextColor(resolveToken(context, R.attr.tokenMuted))
            })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(resolveToken(context, R.attr.tokenBg))
            addView(list)
        })
    }

    private fun launch(pkg: String) {
        packageManager.getLaunchIntentForPackage(pkg)?.let {
            startActivity(it)
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars are hidden again each time the window regains focus.
        if (!hasFocus) return
        val l = config.admin.lockdown
        Lockdown.apply(this, l.hideStatusBar, l.hideNavigationBar)
    }
}
