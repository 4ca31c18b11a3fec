package io.torrara.kiosk.ui

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.gson.Gson

/**
 * Web widgets are real [WebView]s added natively, one level above the app's own
 * WebView. The app only reports where each wants to be, through the `KioskNative`
 * bridge, and the overlay places the widgets accordingly.
 */
class WebWidgetOverlay(
    private val anchor: WebView,
    private val onError: (String) -> Unit = {},
) {

    private val context: Context = anchor.context
    private val gson = Gson()
    private val container = FrameLayout(context).apply {
        // Transparent, so the app shows through wherever no widget sits.
        setBackgroundColor(Color.TRANSPARENT)
    }
    private val views = mutableMapOf<String, WebView>()
    private val refreshers = mutableMapOf<String, Runnable>()
    /** Handles scrollers, so a moved or removed widget stops scrolling with it. */
    private val scrollers = mutableMapOf<String, Runnable>()
    /** Widget URLs currently showing an error card; a new placement report does not reload them. */
    private val errored = mutableSetOf<String>()
    /** How often each widget URL has failed since it last loaded, to cap the retries. */
    private val retries = mutableMapOf<String, Int>()

    private data class Placement(
        val id: String = "",
        val url: String = "",
        val x: Float = 0f,
        val y: Float = 0f,
        val w: Float = 0f,
        val h: Float = 0f,
        val zoom: Int = 100,
        val scale: Float = 1f,
        val refreshSeconds: Int = 0,
        val interactive: Boolean = false,
        val scrollMode: String = "none",
        val scrollSeconds: Int = 60,
        val resetAfterSeconds: Int = 0,
        val cacheMode: String = "default",
        val clearCacheOnLoad: Boolean = false,
        val offlineFirst: Boolean = false,
        val userAgent: String = "",
        val injectCss: String = "",
    )

    private var attached = false

    /** Call once the app's WebView is parented to a layout. */
    fun attach() {
        if (attached) return
        // With no parent yet, attached stays false, so attach can be called again later.
        val parent = anchor.parent as? ViewGroup ?: return
        // Index + 1 stacks the container directly above the anchor, sized to match the parent.
        parent.addView(container, parent.indexOfChild(anchor) + 1, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        anchor.addJavascriptInterface(Bridge(), "KioskNative")
        attached = true
    }

    fun detach() {
        clear()
        (container.parent as? ViewGroup)?.removeView(container)
        runCatching { anchor.removeJavascriptInterface("KioskNative") }
        attached = false
    }

    /**
     * Drop every widget WebView and its timers. The widgets are siblings of the anchor,
     * not its children, so they are not removed along with the anchor's content.
     * Runs on the anchor's thread because [WebView.destroy] is only valid there.
     */
    fun clear() = anchor.post {
        refreshers.values.forEach { anchor.removeCallbacks(it) }
        refreshers.clear()
        scrollers.values.forEach { anchor.removeCallbacks(it) }
        scrollers.clear()
        views.values.forEach {
            container.removeView(it)
            it.destroy()
        }
        views.clear()
    }

    private fun apply(placements: List<Placement>) {
        val density = context.resources.displayMetrics.density
        val live = placements.map { it.id }.toSet()

        // Remove widgets that are no longer described.
        for (id in views.keys.toList()) {
            if (id !in live) {
                views.remove(id)?.let {
                    container.removeView(it)
                    it.destroy()
                }
                refreshers.remove(id)?.let { anchor.removeCallbacks(it) }
                scrollers.remove(id)?.let { anchor.removeCallbacks(it) }
            }
        }

        for (p in placements) {
            val view = views.getOrPut(p.id) {
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = object : WebViewClient() {
                        /** The widget's latest placement, kept in its tag; `p` is the one it was created with. */
                        private val current get() = this@apply.tag as? Placement ?: p

                        override fun onPageFinished(view: WebView?, url: String?) {
                            Log.i(TAG, "widget ${p.id} loaded: ${view?.title}")
                            // A widget that loaded something real has recovered: drop its
                            // error card and its retry count so the next outage starts clean.
                            if (url != null && !url.startsWith("file:///android_asset")) {
                                // Error state is keyed by URL, so widgets showing the same URL
                                // share it.
                                errored.remove(current.url)
                                retries.remove(current.url)
                            }
                            injectCss(view, current.injectCss)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?,
                        ) {
                            if (request?.isForMainFrame == true) {
                                val description = error?.description?.toString().orEmpty()
                                onError("${current.url}: $description")
                                // Keep offline-first widgets on their last good page.
                                if (current.offlineFirst && (view?.contentHeight ?: 0) > 0) {
                                    Log.i(TAG, "widget ${p.id} kept its last good page")
                                } else {
                                    showErrorCard(view, current.url, description)
                                }
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            errorResponse: WebResourceResponse?,
                        ) {
                            if (request?.isForMainFrame == true) {
                                val status = errorResponse?.statusCode ?: 0
                                onError("${current.url}: HTTP $status")
                                // HTTP errors ignore offlineFirst. A missing response reports
                                // status 0.
                                showErrorCard(view, current.url, "HTTP $status")
                            }
                        }
                    }
                    container.addView(this)
                }
            }
            val previous = view.tag as? Placement
            view.tag = p

            // Sizes are in dp and become pixels here, at least 1 px. Example: w 120 at density 2.5
            // gives 300.
            val lp = FrameLayout.LayoutParams(
                (p.w * density).toInt().coerceAtLeast(1),
                (p.h * density).toInt().coerceAtLeast(1),
            )
            lp.leftMargin = (p.x * density).toInt()
            lp.topMargin = (p.y * density).toInt()
            view.layoutParams = lp

            // Pin the text size; the declared zoom goes through the initial scale instead.
            val zoom = p.zoom.coerceIn(25, 400)
            view.settings.textZoom = 100
            if (zoom != 100) view.setInitialScale(zoom)

            // Map the declared cache mode onto the WebView's cache setting.
            view.settings.cacheMode = when (p.cacheMode) {
                "prefer-cache" -> WebSettings.LOAD_CACHE_ELSE_NETWORK
                "cache-only" -> WebSettings.LOAD_CACHE_ONLY
                "no-cache" -> WebSettings.LOAD_NO_CACHE
                else -> WebSettings.LOAD_DEFAULT
            }
            // Optional per-widget user agent.
            if (p.userAgent.isNotBlank()) view.settings.userAgentString = p.userAgent
            // Start from an empty cache.
            if (p.clearCacheOnLoad) view.clearCache(true)

            // Apply the declared scale as a percentage of the page's default view.
            val percent = (p.scale * 100f).toInt().coerceIn(1, 1000)
            // This runs after the zoom call, so when both differ from 100 the scale wins. Example:
            // scale 0.5 gives 50.
            if (percent != 100) view.setInitialScale(percent)

            // Swallow touches unless the widget is interactive.
            view.setOnTouchListener { _, _ -> !p.interactive }

            // Placements are reported again and again, so a widget is only loaded when its URL
            // changed. While the error card shows, view.url is the asset page, so without the
            // errored check every report would reload the failing URL.
            if (view.url != p.url && p.url !in errored) {
                Log.i(TAG, "widget ${p.id} -> ${p.url} at ${lp.leftMargin},${lp.topMargin} ${lp.width}x${lp.height}")
                view.loadUrl(p.url)
            }

            // Each widget refreshes on its own clock. Reports come again and again, so a timer
            // restarts only when its own settings change.
            if (previous?.refreshSeconds != p.refreshSeconds) scheduleRefresh(p, view)
            // A page taller than its widget can scroll back and forth, so the whole of it
            // is seen without the page doing anything.
            if (previous?.scrollMode != p.scrollMode || previous?.scrollSeconds != p.scrollSeconds) {
                scheduleScroll(p, view)
            }
        }

        container.requestLayout()
    }

    /** Inject the declared CSS, replacing whatever was applied before. */
    private fun injectCss(view: WebView?, css: String) {
        // Blank CSS leaves any previously injected style in place.
        if (view == null || css.isBlank()) return
        view.evaluateJavascript(
            """
            (function () {
              var id = '__kiosk_widget_css';
              var tag = document.getElementById(id);
              if (!tag) {
                tag = document.createElement('style');
                tag.id = id;
                document.documentElement.appendChild(tag);
              }
              tag.textContent = ${gson.toJson(css)};
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Retry a widget a couple of times on errors that come and go, then replace it with a
     * readable card explaining the failure. The card is a plain asset page, so it works
     * with no network at all.
     */
    private fun showErrorCard(view: WebView?, url: String, description: String) {
        if (view == null) return
        // A card that is already showing is never replaced or counted again.
        if (view.url?.startsWith("file:///android_asset/web/error.html") == true) return
        val code = description.uppercase()
        // Errors that come and go: retry these a couple of times before showing a card.
        val isTransient = code.contains("CONNECTION_CLOSED") ||
            code.contains("EMPTY_RESPONSE") ||
            code.contains("CONNECTION_RESET") ||
            code.contains("TIMED_OUT") ||
            code.contains("NAME_NOT_RESOLVED")
        // Every main-frame error counts, transient or not. Only a finished non-asset page resets
        // the count, so the third transient failure in a row shows the card.
        val tries = (retries[url] ?: 0) + 1
        retries[url] = tries
        if (isTransient && tries <= 2) {
            Log.i(TAG, "widget $url closed the connection; retry $tries of 2")
            // Reloads only if this exact view is still a live widget, so a removed or destroyed
            // one is left alone. Delays are 1.5 s, then 3 s.
            anchor.postDelayed({ views.values.firstOrNull { it === view }?.loadUrl(url) }, tries * 1_500L)
            return
        }
        val kind = ErrorPage.classify(context, url, description)
        view.loadUrl(ErrorPage.url(context, kind, url, retrySeconds = 30, compact = true))
        errored.add(url)
    }

    /**
     * Scroll a widget whose content is taller than its rectangle, so the part that never
     * fits on screen still gets seen. `auto` bounces to the end and back; scrolling is
     * done with [WebView.scrollTo], so no page needs to know it is being shown.
     */
    private fun scheduleScroll(p: Placement, view: WebView) {
        scrollers.remove(p.id)?.let { anchor.removeCallbacks(it) }
        if (p.scrollMode != "auto") return

        // The minimum is 10 steps, one second each.
        val period = p.scrollSeconds.coerceAtLeast(10)
        var step = 0
        var direction = 1
        val runnable = object : Runnable {
            override fun run() {
                // A replaced or removed widget ends the chain because nothing is reposted.
                if (views[p.id] !== view) return
                // contentHeight is in CSS pixels, so it is multiplied by scale to get view pixels.
                // Example: 2000 × 1.5 − 1200 height = 1800 px of travel; at step 30 of 60 the page
                // sits at 900.
                val range = (view.contentHeight * view.scale - view.height).coerceAtLeast(0f)
                if (range > 0) {
                    view.scrollTo(0, (range * (step.toFloat() / period)).toInt())
                }
                // One step per second.
                step += direction
                // Step runs 0→period→0, so one full bounce takes 2 × period seconds.
                if (step >= period) direction = -1
                if (step <= 0) direction = 1
                anchor.postDelayed(this, 1_000)
            }
        }
        scrollers[p.id] = runnable
        // The first scroll waits 3 s after placement.
        anchor.postDelayed(runnable, 3_000)
    }

    private fun scheduleRefresh(p: Placement, view: WebView) {
        refreshers.remove(p.id)?.let { anchor.removeCallbacks(it) }
        if (p.refreshSeconds <= 0) return
        // Never hot-loop, whatever the authored value says.
        val period = p.refreshSeconds.coerceAtLeast(5) * 1_000L
        val runnable = object : Runnable {
            override fun run() {
                if (views[p.id] === view) {
                    view.reload()
                    anchor.postDelayed(this, period)
                }
            }
        }
        refreshers[p.id] = runnable
        anchor.postDelayed(runnable, period)
    }

    private inner class Bridge {
        @JavascriptInterface
        fun placeWebWidgets(json: String) {
            runCatching {
                // A JSON null gives an empty list, which removes every widget. Fields missing from
                // the JSON keep their defaults.
                gson.fromJson(json, Array<Placement>::class.java).orEmpty().toList()
            }.onSuccess { placements ->
                Log.i(TAG, "renderer reported ${placements.size} web widget(s)")
                // JavascriptInterface methods run off the UI thread; views may only be touched on
                // the anchor's thread.
                anchor.post { apply(placements) }
            }.onFailure {
                Log.w(TAG, "Could not read widget placements: ${it.message}")
            }
        }
    }

    private companion object {
        const val TAG = "WebWidgetOverlay"
    }
}
