/*
 * Shows kiosk content on a secondary display. onCreate stacks a full-screen WebView, two widget
 * overlays bound to it and an idle card in one FrameLayout, then registers the window with
 * ScreenMirror under screenKey. apply must follow onCreate; it resolves content from config,
 * settings and schedule slots, then either loads that content's URL or shows the idle card with
 * the display label.
 */
package io.torrara.kiosk.ui

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import android.webkit.WebViewClient
import io.torrara.kiosk.ExternalDisplaySettings
import io.torrara.kiosk.KioskConfig
import io.torrara.kiosk.R
import io.torrara.kiosk.schedule.ScheduleApi

class KioskPresentation(
  outerContext: Context,
  display: Display,
  private val screenKey: String = "",
) : Presentation(outerContext, display, R.style.Theme_Kiosk) {
  private lateinit var root: FrameLayout
  private lateinit var webView: WebView
  private lateinit var idleCard: LinearLayout
  private lateinit var idleText: TextView
  /**
   * Created and attached in onCreate; null until then.
   */
  private var webWidgets: WebWidgetOverlay? = null
  private var streamWidgets: StreamWidgetOverlay? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    root = FrameLayout(context).apply {
      setBackgroundColor(resolveToken(context, R.attr.tokenBg))
    }

    webView =
      WebView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = WebViewClient()
      }

    idleText =
      TextView(context).apply {
        setTextColor(resolveToken(context, R.attr.tokenMuted))
        textSize = 16f
        gravity = Gravity.CENTER
      }

    idleCard =
      LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
        addView(idleText)
      }

    root.addView(webView)
    webWidgets =
      WebWidgetOverlay(webView).also { it.attach() }
    streamWidgets =
      StreamWidgetOverlay(webView).also { it.attach() }
    // Added after the web view so that, when visible, it is drawn above it.
    root.addView(idleCard)
    setContentView(root)

    window?.let { w -> ScreenMirror.register(screenKey, w) }
  }

  fun apply(settings: ExternalDisplaySettings, config: KioskConfig) {
    // Calls that arrive before onCreate has built the views are ignored rather than hitting an
    // uninitialized lateinit.
    if (!::webView.isInitialized) return

    // Schedule lookup failures fall back to an empty slot list.
    val slots =
      runCatching { ScheduleApi.slots(context) }
        .getOrElse { emptyList() }
    val content =
      ScreenContentResolver.forExternal(config, settings, slots)
    val isLayout = content is ScreenContent.Layout
    // Layout content always renders at 100% text zoom; other content uses the configured zoom
    // clamped to 50..300, so 400 becomes 300 and 20 becomes 50.
    webView.settings.textZoom = if (isLayout) 100 else settings.zoomPercent.coerceIn(50, 300)
    // Widget overlays are cleared only when leaving layout content; layout content keeps them.
    if (!isLayout) {
      webWidgets?.clear()
      streamWidgets?.clear()
    }

    val url = when (content) {
      is ScreenContent.Tour -> content.url
      is ScreenContent.Layout -> content.url
      // Setup has no URL, so the blank check below shows the idle card.
      ScreenContent.Setup -> ""
    }

    // No content to show: hide the web view and show the idle card instead.
    if (url.isBlank()) {
      webView.visibility = View.GONE
      idleCard.visibility = View.VISIBLE
      idleText.text = context.getString(R.string.external_display_idle, settings.label)
    } else {
      idleCard.visibility = View.GONE
      webView.visibility = View.VISIBLE
      // Skips loading when the page is already showing, so repeated apply calls with unchanged
      // content don't reload it.
      if (webView.url != url) {
        webView.loadUrl(url)
      }
    }
  }
}
