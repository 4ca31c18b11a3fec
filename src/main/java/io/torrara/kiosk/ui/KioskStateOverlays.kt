package io.torrara.kiosk.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import io.torrara.kiosk.R

class KioskStateOverlays(
  private val offlineView: View,
  private val loadingView: View? = null,
) {
  enum class OfflineReason(val subtitleRes: Int) {
    CONTENT_UNREACHABLE(R.string.offline_subtitle),
    MEDIA_MISSING(R.string.offline_subtitle_media),
    NO_NETWORK(R.string.offline_subtitle_network),
  }

  private val context: Context = offlineView.context
  private val handler = Handler(Looper.getMainLooper())
  private val offlineAnimation: ImageView = offlineView.findViewById<ImageView>(R.id.offlineAnimation)
  private val offlineSubtitle: TextView = offlineView.findViewById<TextView>(R.id.offlineSubtitle)
  private val offlineCountdown: TextView = offlineView.findViewById<TextView>(R.id.offlineCountdown)
  private val offlineRetry: Button = offlineView.findViewById<Button>(R.id.offlineRetry)
  private val loadingSubtitle = loadingView?.findViewById<TextView>(R.id.loadingSubtitle)

  private var gifLoaded = false
  private var countdownRunnable: Runnable? = null
  private var showLoadingRunnable: Runnable? = null

  /**
   * This is still true while a fade-out runs, since GONE is only set when the fade ends.
   */
  val isOfflineVisible: Boolean get() = offlineView.visibility == View.VISIBLE

  fun showLoading(
    @StringRes subtitleRes: Int = R.string.loading_subtitle,
    delayMs: Long = SHOW_DELAY_MS,
  ) {
    if (loadingView == null || isOfflineVisible) return
    loadingSubtitle?.setText(subtitleRes)
    cancelPendingLoading()
    // If it is already showing, it stays as is and only the subtitle changes. One mid-fade (alpha
    // below 1) gets a fade-in, so a running fade-out cannot hide it.
    if (loadingView.visibility == View.VISIBLE && loadingView.alpha == 1f) return
    // Delay the fade-in so short loads don't flash the overlay.
    showLoadingRunnable =
      Runnable { fadeIn(loadingView) }.also {
        handler.postDelayed(it, delayMs)
      }
  }

  fun showLoadingNow(@StringRes subtitleRes: Int = R.string.loading_subtitle) {
    val view = loadingView ?: return
    loadingSubtitle?.setText(subtitleRes)
    cancelPendingLoading()
    view.alpha = 1f
    view.visibility = View.VISIBLE
  }

  fun hideLoading() {
    cancelPendingLoading()
    loadingView?.let { fadeOut(it) }
  }

  fun setLoadingTitle(title: String) {
    if (title.isBlank()) return
    loadingView?.findViewById<TextView>(R.id.loadingTitle)?.text = title
  }

  fun showOffline(
    reason: OfflineReason,
    autoRetrySeconds: Int = AUTO_RETRY_SECONDS,
    onRetry: () -> Unit,
  ) {
    hideLoading()
    offlineSubtitle.setText(reason.subtitleRes)
    playOfflineAnimation()

    // Stopping the countdown first keeps a manual retry from being followed by an automatic one.
    offlineRetry.setOnClickListener {
      stopCountdown()
      hideOffline()
      onRetry()
    }

    // Repeat calls update the subtitle and restart the countdown without fading the view in again;
    // a view still fading out (alpha below 1) is faded back in.
    if (offlineView.visibility != View.VISIBLE || offlineView.alpha < 1f) {
      fadeIn(offlineView)
    }

    startCountdown(autoRetrySeconds) {
      hideOffline()
      onRetry()
    }
  }

  fun hideOffline() {
    stopCountdown()
    fadeOut(offlineView)
  }

  private fun playOfflineAnimation() {
    // The GIF is loaded at most once per instance.
    if (gifLoaded) return
    gifLoaded = true
    GifLoader.loadFromAssets(offlineAnimation, OFFLINE_GIF_ASSET)
  }

  // Ticks once per second, showing the remaining seconds, and calls onElapsed at zero.
  private fun startCountdown(seconds: Int, onElapsed: () -> Unit) {
    stopCountdown()
    // Zero or negative seconds turn auto-retry off, leaving only the button.
    if (seconds <= 0) {
      offlineCountdown.visibility = View.GONE
      return
    }
    offlineCountdown.visibility = View.VISIBLE
    // With seconds = 3, the text shows 3, 2, 1, 0 a second apart. onElapsed runs on the 0 tick,
    // about 3 s after the start.
    var remaining = seconds
    val runnable =
      object : Runnable {
        override fun run() {
          offlineCountdown.text = context.getString(R.string.offline_retry_countdown, remaining)
          if (remaining <= 0) {
            onElapsed()
            return
          }
          remaining--
          handler.postDelayed(this, 1000L)
        }
      }
    countdownRunnable = runnable
    handler.post(runnable)
  }

  private fun stopCountdown() {
    countdownRunnable?.let(handler::removeCallbacks)
    countdownRunnable = null
  }

  private fun cancelPendingLoading() {
    showLoadingRunnable?.let(handler::removeCallbacks)
    showLoadingRunnable = null
  }

  private fun fadeIn(view: View) {
    // Cancelling drops any running fade-out. Its end action does not run on cancel, so it cannot
    // hide the view again after this fade-in, which starts from where a running fade left off.
    view.animate().cancel()
    if (view.visibility != View.VISIBLE) view.alpha = 0f
    view.visibility = View.VISIBLE
    view.animate()
      .alpha(1f)
      .setDuration(FADE_MS)
      .start()
  }

  private fun fadeOut(view: View) {
    if (view.visibility != View.VISIBLE) return
    view.animate().cancel()
    view.animate()
      .alpha(0f)
      .setDuration(FADE_MS)
      .withEndAction {
        view.visibility = View.GONE
      }
      .start()
  }

  /**
   * This removes queued fades and countdown ticks so none of them touch the views afterwards.
   */
  fun release() {
    cancelPendingLoading()
    stopCountdown()
    loadingView?.animate()?.cancel()
    offlineView.animate()?.cancel()
  }

  companion object {
    private const val SHOW_DELAY_MS = 250L
    private const val FADE_MS = 300L
    private const val AUTO_RETRY_SECONDS = 30
    const val OFFLINE_GIF_ASSET = "media/kiosk_offline.gif"
  }
}
