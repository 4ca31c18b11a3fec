package io.torrara.kiosk

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import io.torrara.kiosk.ui.Lockdown
import java.net.URLEncoder

/**
 * Full-screen WebView that hosts the visual designer (`designer.html`) from
 * the embedded web server. The page talks back through the `KioskDesigner`
 * JavaScript interface to open another layout or close itself.
 */
class LayoutDesignerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_LAYOUT_ID = "layoutId"
        const val EXTRA_SHOW_LIBRARY = "showLibrary"
        const val EXTRA_PAGE = "page"
        const val EXTRA_DISPLAY_KEY = "displayKey"
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this).also { setContentView(it) }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = false
            useWideViewPort = false
        }
        webView.webViewClient = WebViewClient()
        // The pages ask before deleting and prompt for names; without a chrome client a WebView
        // cancels confirm() and prompt().
        webView.webChromeClient = WebChromeClient()
        webView.addJavascriptInterface(DesignerBridge(), "KioskDesigner")

        val config = ConfigManager.loadConfig(this)
        val layoutId = intent.getStringExtra(EXTRA_LAYOUT_ID).orEmpty()
        // A non-blank page extra wins over showLibrary; the designer itself opens only when
        // neither is set.
        if (!intent.getStringExtra(EXTRA_PAGE).isNullOrBlank()) {
            WebConfigService.authoriseLocalWebViews()
            webView.loadUrl("http://127.0.0.1:8080/${intent.getStringExtra(EXTRA_PAGE)}")
        } else if (intent.getBooleanExtra(EXTRA_SHOW_LIBRARY, false)) {
            WebConfigService.authoriseLocalWebViews()
            webView.loadUrl("http://127.0.0.1:8080/screens.html")
        } else {
            // An empty or unknown layoutId leaves layout null, so the layout parameter is omitted
            // and the designer starts without one.
            val layout = config.display.layouts.firstOrNull { it.id == layoutId }
            val displayKey = intent.getStringExtra(EXTRA_DISPLAY_KEY).orEmpty()
            val size = resolveTargetSize(displayKey)
            val url = buildString {
                append("http://127.0.0.1:8080/designer.html?w=${size.first}&h=${size.second}")
                // A blank key stands for the built-in display and sends no display parameter.
                if (displayKey.isNotBlank()) append("&display=").append(URLEncoder.encode(displayKey, "UTF-8"))
                // The screen list and the layout travel as URL-encoded JSON in the query string; the
                // layout without its revision history, which the page reads from the server.
                append("&screens=").append(URLEncoder.encode(Gson().toJson(screenList(config)), "UTF-8"))
            layout?.let { append("&layout=").append(URLEncoder.encode(Gson().toJson(it.copy(revisions = mutableListOf())), "UTF-8")) }
            }
            WebConfigService.authoriseLocalWebViews()
            webView.loadUrl(url)
        }
    }

    /**
     * The real panel size for the edited output (the Presentation display
     * matching the key, else the built-in display), falling back to 1920x1080
     * for any dimension that can't be read.
     */
    private fun resolveTargetSize(displayKey: String): Pair<Int, Int> {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val main = dm.getDisplay(Display.DEFAULT_DISPLAY)
        // A key matching no presentation display falls back to the built-in display.
        val target = if (displayKey.isNotBlank()) {
            dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                .firstOrNull { (it.name ?: "") == displayKey } ?: main
        } else main
        val size = Point()
        @Suppress("DEPRECATION")
        target?.getRealSize(size)
        // If target is null the Point stays 0x0, and each side falls back on its own, e.g. 0x800
        // becomes 1920x800.
        return (if (size.x > 0) size.x else 1920) to (if (size.y > 0) size.y else 1080)
    }

    /**
     * The outputs offered by the designer's screen picker: the built-in
     * panel plus every non-default PRESENTATION display, with the layout
     * each currently carries.
     */
    private fun screenList(config: KioskConfig): List<Map<String, String>> {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val screens = mutableListOf(
            mapOf("key" to "", "label" to "Built-in display", "attached" to config.display.primaryLayoutId)
        )
        for (d in dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            // The default display is already listed first under the empty key.
            if (d.displayId == Display.DEFAULT_DISPLAY) continue
            val key = d.name ?: "display-${d.displayId}"
            // No externalDisplays entry for the key means an empty attached value.
            val attached = config.display.externalDisplays.firstOrNull { it.displayKey == key }?.layoutId ?: ""
            screens.add(mapOf("key" to key, "label" to key, "attached" to attached))
        }
        return screens
    }

    private fun applyLockdown() {
        // Config is reloaded on each call, so the lockdown flags follow the latest saved settings.
        val l = ConfigManager.loadConfig(this).admin.lockdown
        Lockdown.apply(this, l.hideStatusBar, l.hideNavigationBar)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bar-hiding flags can be lost while focus is away, so they are reapplied whenever focus
        // returns.
        if (hasFocus) applyLockdown()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /**
     * JS-visible bridge. Methods are called off the main thread, so any UI
     * work is dispatched back onto the main thread.
     */
    private inner class DesignerBridge {
        @JavascriptInterface
        fun close() {
            runOnUiThread { finish() }
        }

        @JavascriptInterface
        fun openLayout(layoutId: String) {
            runOnUiThread {
                // Opens a new designer on top of this one with only a layout id, so it targets the
                // built-in display.
                startActivity(
                    Intent(this@LayoutDesignerActivity, LayoutDesignerActivity::class.java)
                        .putExtra(EXTRA_LAYOUT_ID, layoutId)
                )
            }
        }
    }
}
