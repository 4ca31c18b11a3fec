/*
 * Keeps native video players lined up with rectangles reported by web content, on a transparent
 * layer stacked just above the WebView. attach inserts the layer and registers the bridge. Each
 * bridge call parses JSON off the UI thread and posts apply, which drops holders whose ids are
 * gone, creates or repositions the rest, and restarts playback only when a URL changes. Error and
 * completion listeners queue delayed reconnects, one per id in reconnects, so clear, detach and
 * removal in apply can cancel them. pause, resume and clear also post their work to the WebView's
 * thread.
 */
package io.torrara.kiosk.ui

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import com.google.gson.Gson
import io.torrara.kiosk.R

/**
 * Live-stream video layer placed over a [WebView].
 *
 * Web content reports stream rectangles through the `KioskStreams`
 * bridge, and this layer renders native [VideoView]s aligned with
 * the same coordinates.
 */
class StreamWidgetOverlay(
    private val anchor: WebView,
    private val onError: (String) -> Unit = {},
) {
    private val context: Context = anchor.context
    private val gson = Gson()
    private val container = FrameLayout(context).apply { setBackgroundColor(Color.TRANSPARENT) }
    // Holders keyed by placement id. An entry exists exactly while its frame is inside container.
    private val views = linkedMapOf<String, Holder>()
    // At most one pending reconnect task per id, kept so it can be pulled from the WebView's queue
    // again.
    private val reconnects = linkedMapOf<String, Runnable>()
    private var attached = false

    fun attach() {
        if (attached) return
        // Without a ViewGroup parent this returns before setting attached, so a later call can
        // retry.
        val parent = anchor.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(anchor)
        // Index + 1 draws the container directly above the WebView. Matching the parent lets the
        // margins set in apply place frames from the container's top-left corner.
        parent.addView(container, index + 1, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        anchor.addJavascriptInterface(Bridge(), "KioskStreams")
        attached = true
    }

    fun detach() {
        // clear is only posted here, so players stop later on the UI thread, after the container
        // has already left its parent.
        clear()
        (container.parent as? ViewGroup)?.removeView(container)
        runCatching { anchor.removeJavascriptInterface("KioskStreams") }
        attached = false
    }

    fun clear() = anchor.post {
        // Pending reconnects are cancelled before teardown so none of them calls setVideoPath on a
        // stopped holder.
        reconnects.values.forEach(anchor::removeCallbacks)
        reconnects.clear()
        views.values.forEach {
            it.video.stopPlayback()
            container.removeView(it.frame)
        }
        views.clear()
    }

    fun pause() = anchor.post {
        views.values.forEach {
            if (it.video.isPlaying) {
                // Only players that were playing record their position in milliseconds.
                it.resumeAt = it.video.currentPosition
                it.video.pause()
            }
        }
    }

    fun resume() = anchor.post {
        views.values.forEach {
            if (!it.video.isPlaying) {
                if (it.resumeAt > 0) it.video.seekTo(it.resumeAt)
                it.video.start()
            }
        }
    }

    private fun apply(placements: List<Placement>) {
        // Placements arrive in dp. For example, w = 320 at density 2.0 gives a 640 px frame.
        val scale = context.resources.displayMetrics.density
        val active = placements.map { it.id }.toSet()
        // filterNot copies the stale ids into a list first, so views can be changed while they are
        // removed.
        views.keys.filterNot(active::contains).forEach { id ->
            views.remove(id)?.let {
                it.video.stopPlayback()
                container.removeView(it.frame)
            }
            reconnects.remove(id)?.let(anchor::removeCallbacks)
        }

        placements.forEach { placement ->
            val holder = views.getOrPut(placement.id) { createHolder(placement) }
            // The floor of 1 px matters because negative sizes are layout constants. Without it, w
            // = -0.5 at density 2.0 would give -1, which means MATCH_PARENT. Margins are not
            // clamped, so negative x or y shifts a frame partly off-screen.
            val params = FrameLayout.LayoutParams(
                (placement.w * scale).toInt().coerceAtLeast(1),
                (placement.h * scale).toInt().coerceAtLeast(1),
            ).apply {
                leftMargin = (placement.x * scale).toInt()
                topMargin = (placement.y * scale).toInt()
            }
            holder.frame.layoutParams = params

            // The tag starts out null, so a new holder always starts. After that, playback
            // restarts only when the URL changes, and moves or resizes keep the current stream,
            // fitted again to the new rectangle. With duplicate ids, the last placement wins.
            if (holder.video.tag != placement.url) {
                holder.video.tag = placement.url
                start(placement, holder)
            } else {
                // A player released by a reconnect in progress has no size to fit; its successor
                // is fitted once prepared.
                holder.player?.let { runCatching { applyFit(placement, holder, it) } }
            }
        }
        container.requestLayout()
    }

    private fun createHolder(placement: Placement): Holder {
        // The black frame shows behind any letterboxing. The notice sits over the video and stays
        // hidden until an error occurs.
        val frame = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        val video = VideoView(context)
        val notice = TextView(context).apply {
            setTextColor(resolveToken(context, R.attr.tokenMuted))
            textSize = 14f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        frame.addView(video, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ).apply { gravity = Gravity.CENTER })
        frame.addView(notice, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        container.addView(frame)
        return Holder(video, notice, frame)
    }

    // The listeners capture this placement and are set again only when start runs for a new URL.
    private fun start(placement: Placement, holder: Holder) {
        holder.notice.visibility = View.GONE
        holder.video.setVideoPath(placement.url)
        holder.video.setOnPreparedListener { mediaPlayer ->
            val volume = if (placement.muted) 0f else placement.volume.coerceIn(0, 100) / 100f
            mediaPlayer.setVolume(volume, volume)
            holder.player = mediaPlayer
            applyFit(placement, holder, mediaPlayer)
            if (placement.startPosition == "beginning" && holder.video.duration > 0) {
                runCatching { holder.video.seekTo(0) }
            }
            // A successful prepare resets the attempt count, so the next failure backs off from
            // the shortest delay again.
            holder.attempts = 0
            holder.notice.visibility = View.GONE
            holder.video.start()
        }
        holder.video.setOnInfoListener { _, what, _ ->
            // In low-latency mode, jump to the live edge once buffering ends.
            if (
                placement.latency == "low" &&
                what == MediaPlayer.MEDIA_INFO_BUFFERING_END &&
                holder.video.duration > 0
            ) {
                // The seek happens only when the stream reports a positive duration.
                runCatching { holder.video.seekTo(holder.video.duration) }
            }
            false
        }
        holder.video.setOnErrorListener { _, what, extra ->
            val message = "stream ${placement.id} failed ($what/$extra)"
            Log.w(TAG, "$message: ${placement.url}")
            onError(message)
            holder.notice.text = context.getString(R.string.stream_offline)
            holder.notice.visibility = View.VISIBLE
            scheduleReconnect(placement, holder)
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
        holder.video.setOnCompletionListener {
            // If the stream reports a duration, it loops from the start. Otherwise its end is
            // treated as a drop and a reconnect is scheduled.
            if (holder.video.duration > 0) {
                runCatching {
                    holder.video.seekTo(0)
                    holder.video.start()
                }
            } else {
                scheduleReconnect(placement, holder)
            }
        }
    }

    private fun scheduleReconnect(placement: Placement, holder: Holder) {
        reconnects.remove(placement.id)?.let(anchor::removeCallbacks)
        holder.attempts += 1
        // A maxReconnects of 0 means retry forever. With 3, the fourth consecutive failure gives
        // up.
        if (placement.maxReconnects > 0 && holder.attempts > placement.maxReconnects) {
            Log.w(TAG, "stream ${placement.id} gave up after ${holder.attempts} attempts")
            holder.notice.text = context.getString(R.string.stream_gave_up)
            holder.notice.visibility = View.VISIBLE
            return
        }
        // Exponential backoff: at least 5 s, doubling up to 8x, capped at 120 s.
        val factor = 1 shl (holder.attempts - 1).coerceAtMost(3)
        val delaySeconds = (placement.reconnectSeconds.coerceAtLeast(5) * factor).coerceAtMost(120)
        val task = Runnable {
            // Skips the retry if the id was removed or now belongs to a different holder.
            if (views[placement.id] != holder) return@Runnable
            holder.notice.visibility = View.GONE
            // A new path prepares again, so the prepared listener set in start resumes playback.
            holder.video.setVideoPath(placement.url)
        }
        reconnects[placement.id] = task
        anchor.postDelayed(task, delaySeconds * 1000L)
    }

    private fun applyFit(placement: Placement, holder: Holder, player: MediaPlayer) {
        val videoWidth = player.videoWidth.toFloat()
        val videoHeight = player.videoHeight.toFloat()
        // An unknown video size leaves the current scale untouched.
        if (videoWidth <= 0f || videoHeight <= 0f) return
        // Reads the pixel size that apply gave the frame, which is at least 1 in each direction.
        val viewWidth = holder.frame.layoutParams.width.toFloat()
        val viewHeight = holder.frame.layoutParams.height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return

        when (placement.fit) {
            "fill" -> {
                holder.video.scaleX = 1f
                holder.video.scaleY = 1f
                holder.video.layoutParams = FrameLayout.LayoutParams(viewWidth.toInt(), viewHeight.toInt())
            }
            "cover" -> {
                val sx = viewWidth / videoWidth
                val sy = viewHeight / videoHeight
                // VideoView keeps the aspect ratio inside its bounds, so this ratio enlarges the
                // contained picture until it covers the frame. A 640x360 frame with 640x480 video
                // gives sx = 1 and sy = 0.75, so the scale is 1.33.
                val scale = maxOf(sx, sy) / minOf(sx, sy)
                holder.video.scaleX = scale
                holder.video.scaleY = scale
            }
            else -> {
                holder.video.scaleX = 1f
                holder.video.scaleY = 1f
            }
        }
    }

    // Views and playback state for a single stream id.
    private class Holder(
        val video: VideoView,
        val notice: TextView,
        val frame: FrameLayout,
    ) {
        var attempts = 0
        var resumeAt = 0
        /** The prepared player, so a resize can fit the video again. */
        var player: MediaPlayer? = null
    }

    // Every parameter has a default, so Gson can use the no-argument constructor, and fields
    // missing from the JSON keep these values.
    private data class Placement(
        val id: String = "",
        val url: String = "",
        val x: Float = 0f,
        val y: Float = 0f,
        val w: Float = 0f,
        val h: Float = 0f,
        val muted: Boolean = true,
        val volume: Int = 100,
        val protocol: String = "hls",
        val fit: String = "contain",
        val latency: String = "stable",
        val startPosition: String = "live",
        val reconnectSeconds: Int = 10,
        val maxReconnects: Int = 0,
    )

    private inner class Bridge {
        @JavascriptInterface
        fun placeStreams(json: String) {
            // JavaScript bridge calls arrive on a background thread, so the parsed list is posted
            // to the UI thread. A JSON null becomes an empty list, which removes every stream. A
            // parse failure only logs and leaves the current streams in place.
            runCatching { (gson.fromJson(json, Array<Placement>::class.java) ?: emptyArray()).toList() }
                .onSuccess { placements -> anchor.post { apply(placements) } }
                .onFailure { Log.w(TAG, "Could not read stream placements: ${it.message}") }
        }
    }

    private companion object {
        const val TAG = "StreamWidgetOverlay"
    }
}
