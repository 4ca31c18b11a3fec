package io.torrara.kiosk.ui

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import io.torrara.kiosk.IdleAction
import io.torrara.kiosk.ReloadSettings

/**
 * Keeps the loaded page fresh and recoverable.
 *
 * It schedules a periodic reload, watches for idleness, and retries after a page error. All
 * callbacks run on the main looper. Reloading optionally clears cache/cookies/history and can skip
 * the reload while the start URL is loaded.
 */
class ReloadController(
    private val webView: WebView,
    private val settings: () -> ReloadSettings,
    private val startUrl: () -> String,
    private val currentUrl: () -> String?,
    private val loadStartUrl: () -> Unit,
    private val onScreenOff: () -> Unit,
    private val onScreensaver: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var intervalTask: Runnable? = null
    private var idleTask: Runnable? = null
    private var errorRetryTask: Runnable? = null
    private var lastTouchAt = System.currentTimeMillis()

    fun start() {
        stop()
        val s = settings()
        if (s.intervalSeconds > 0) {
            val periodMs = s.intervalSeconds * 1000L
            intervalTask = object : Runnable {
                override fun run() {
                    reload("interval")
                    handler.postDelayed(this, periodMs)
                }
            }
            handler.postDelayed(intervalTask!!, periodMs)
        }
        if (s.idleSeconds > 0) {
            idleTask = object : Runnable {
                override fun run() {
                    if (System.currentTimeMillis() - lastTouchAt >= s.idleSeconds * 1000L) {
                        lastTouchAt = System.currentTimeMillis()
                        onIdle(s.idleAction)
                    }
                    handler.postDelayed(this, 1000)
                }
            }
            handler.postDelayed(idleTask!!, 1000)
        }
    }

    fun stop() {
        intervalTask?.let { handler.removeCallbacks(it) }
        idleTask?.let { handler.removeCallbacks(it) }
        errorRetryTask?.let { handler.removeCallbacks(it) }
        intervalTask = null
        idleTask = null
        errorRetryTask = null
    }

    /** Called on every user interaction to reset the idle timer. */
    fun noteInteraction() {
        lastTouchAt = System.currentTimeMillis()
    }

    /** Optionally reload when connectivity comes back. */
    fun onNetworkReconnected() {
        if (settings().onNetworkReconnect) reload(reason = "network")
    }

    /** Retry after a page error if configured. */
    fun onPageError() {
        val s = settings()
        if (!s.afterPageError) return
        errorRetryTask?.let { handler.removeCallbacks(it) }
        val task = Runnable { reload("error-retry") }
        errorRetryTask = task
        handler.postDelayed(task, s.errorRetrySeconds.coerceAtLeast(5) * 1000L)
    }

    /** Clears the pending error-retry once a page loads successfully. */
    fun onPageLoaded() {
        errorRetryTask?.let { handler.removeCallbacks(it) }
        errorRetryTask = null
    }

    /** Runs [load] after the configured startup delay. */
    fun delayedInitialLoad(load: () -> Unit) {
        val delayMs = settings().startupDelaySeconds.coerceAtLeast(0) * 1000L
        if (delayMs == 0L) load() else handler.postDelayed({ load() }, delayMs)
    }

    private fun onIdle(action: IdleAction) {
        when (action) {
            IdleAction.RELOAD -> reload("idle")
            IdleAction.HOME -> {
                clearBrowsingData(); loadStartUrl()
            }
            IdleAction.SCREENSAVER -> onScreensaver()
            IdleAction.SCREEN_OFF -> onScreenOff()
            IdleAction.NOTHING -> Unit
        }
    }

    private fun reload(@Suppress("UNUSED_PARAMETER") reason: String) {
        val s = settings()
        val url = currentUrl()
        if (s.skipIfOnStartUrl && url != null && url.trimEnd('/') == startUrl().trimEnd('/')) return
        clearBrowsingData()
        if (s.reloadCurrentPage && url != null) webView.reload() else loadStartUrl()
    }

    /** Removes cache/cookies/history/web storage per the configured reload settings. */
    fun clearBrowsingData() {
        val s = settings()
        if (s.clearCache) webView.clearCache(true)
        if (s.clearHistory) webView.clearHistory()
        if (s.clearWebStorage) WebStorage.getInstance().deleteAllData()
        if (s.clearCookies) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        }
    }
}
