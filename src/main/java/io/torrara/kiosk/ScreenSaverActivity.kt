/*
 * Runs a full-screen screensaver that reads its settings from a JSON intent extra and shows one of
 * four modes: a timed image slideshow, a looping video, rotating web pages, or a single image or
 * video picked from stored media. The image, video and file modes get their files from
 * screenSaverMedia, which merges media library entries with files from a screensaver folder. Each
 * mode makes one of the three views visible, and when nothing can be shown, the offline overlay
 * appears and its retry callback reruns startScreenSaver. A touch-down or a tap on the overlay
 * finishes the activity, and onDestroy drops every pending post on the shared handler.
 */
package io.torrara.kiosk

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import io.torrara.kiosk.media.MediaLibrary
import io.torrara.kiosk.ui.KioskStateOverlays

import java.io.File

class ScreenSaverActivity : AppCompatActivity() {
    
    private lateinit var config: KioskConfig
    private lateinit var imageView: ImageView
    private lateinit var videoView: VideoView
    private lateinit var webView: WebView
    private lateinit var offlineView: View
    private lateinit var overlays: KioskStateOverlays
    /**
     * Main-looper handler shared by the slideshow and the URL rotation, so clearing it in
     * onDestroy stops both loops.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Index of the next image to show, advanced modulo the list size after each slide.
     */
    private var currentImageIndex = 0
    private var imageFiles = listOf<File>()
    private var slideShowRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen mode
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        
        setContentView(R.layout.activity_screensaver)
        
        // Get config from intent
        val jsonConfig = intent.getStringExtra("config")
        // A missing extra falls back to a default KioskConfig().
        config = jsonConfig?.let { KioskConfig.fromJson(it) } ?: KioskConfig()
        
        // Initialize views
        imageView = findViewById(R.id.screensaverImage)
        videoView = findViewById(R.id.screensaverVideo)
        webView = findViewById(R.id.screensaverWebView)
        offlineView = findViewById(R.id.offlineOverlay)
        overlays = KioskStateOverlays(offlineView)
        offlineView.setOnClickListener { finish() }

        // Dismiss on touch
        val dismiss = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only ACTION_DOWN finishes and consumes the event, and other actions return
                // false.
                finish()
                true
            } else false
        }
        findViewById<View>(android.R.id.content).setOnTouchListener(dismiss)
        // The web view keeps the touches that land on it from the content view, so it dismisses too.
        webView.setOnTouchListener(dismiss)
        
        // Start screensaver based on type
        startScreenSaver()
    }

    // Media library items of the requested kinds, followed by matching files from the screensaver folder
    private fun screenSaverMedia(vararg kinds: String): List<File> {
        // Picks folder extensions by kind: ("image") gives only IMAGE_EXTENSIONS, ("image",
        // "video") gives both lists, and kinds not in the map add nothing.
        val selected = kinds.toSet()
        val legacyExtensions = mapOf(
            "image" to IMAGE_EXTENSIONS,
            "video" to listOf("mp4", "webm", "3gp", "mkv", "mov")
        ).filterKeys { it in selected }.values.flatten()

        // Library entries whose file lookup returns null are dropped.
        val library = MediaLibrary.list(this)
            .filter { it.kind in selected }
            .mapNotNull { MediaLibrary.file(this, it.id) }

        // listFiles returns null when the folder is missing or unreadable, which becomes an empty
        // list here.
        val legacy = File(filesDir, "screensaver")
            .listFiles { file -> file.extension.lowercase() in legacyExtensions }
            ?.toList()
            .orEmpty()

        val merged = library + legacy
        // The shuffle applies to every kind, so video mode's first() also gets a random file when
        // randomizeImages is set.
        return if (config.display.screenSaver.randomizeImages) merged.shuffled() else merged
    }
    
    private fun startScreenSaver() {
        when (config.display.screenSaver.type) {
            ScreenSaverType.IMAGE -> startImageSlideshow()
            ScreenSaverType.VIDEO -> startVideoPlayback()
            ScreenSaverType.URL -> startWebScreenSaver()
            ScreenSaverType.FILE -> startFileBasedScreenSaver()
        }
    }
    
    private fun startImageSlideshow() {
        imageView.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        webView.visibility = View.GONE
        
        imageFiles = screenSaverMedia("image")
        
        if (imageFiles.isNotEmpty()) {
            // Starts a loop in which each slide schedules the next one.
            showNextImage()
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun showNextImage() {
        if (imageFiles.isEmpty()) return

        val imageFile = imageFiles[currentImageIndex]
        // BitmapFactory.decodeFile returns null for a file it cannot decode, which is passed
        // straight to the view.
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        imageView.setImageBitmap(bitmap)

        // With three images the index runs 0, 1, 2, 0, and so on.
        currentImageIndex = (currentImageIndex + 1) % imageFiles.size

        slideShowRunnable = Runnable { showNextImage() }
        // Each call posts one new runnable, so only one slide is pending at a time, and the delay
        // is in milliseconds, for example 8 seconds gives 8000.
        handler.postDelayed(
            slideShowRunnable!!,
            config.display.screenSaver.slideDelaySeconds * 1000L
        )
    }
    
    private fun startVideoPlayback(chosen: File? = null) {
        imageView.visibility = View.GONE
        videoView.visibility = View.VISIBLE
        webView.visibility = View.GONE
        
        // Look for video files, unless file mode already chose one
        val videoFiles = chosen?.let { listOf(it) } ?: screenSaverMedia("video")
        
        if (videoFiles.isNotEmpty()) {
            // Only the first file plays, and the prepared listener loops it.
            val videoFile = videoFiles.first()
            videoView.setVideoURI(Uri.fromFile(videoFile))
            videoView.setOnPreparedListener { mp ->
                mp.isLooping = true
                videoView.start()
            }
            // Returning true marks the error as handled and swaps in the unavailable overlay.
            videoView.setOnErrorListener { _, _, _ ->
                showMediaUnavailable()
                true
            }
        } else {
            // No video found, show offline view
            showMediaUnavailable()
        }
    }
    
    private fun startWebScreenSaver() {
        imageView.visibility = View.GONE
        videoView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        
        // For example "a.com, ,b.com" becomes ["a.com", "b.com"].
        val urls = config.display.screenSaver.urls.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        
        if (urls.isNotEmpty()) {
            // The rotation below counts from index 0 whatever URL is picked here, so its first
            // step loads urls[1].
            val url = if (config.display.screenSaver.randomizeImages) {
                urls.random()
            } else {
                urls[0]
            }
            
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
            
            if (urls.size > 1) {
                // Captured by the runnable, so the index persists across its runs.
                var currentUrlIndex = 0
                // Cycle through the URLs in order
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        currentUrlIndex = (currentUrlIndex + 1) % urls.size
                        webView.loadUrl(urls[currentUrlIndex])
                        // The runnable reposts itself and is not stored, so only
                        // removeCallbacksAndMessages in onDestroy stops it.
                        handler.postDelayed(this, config.display.screenSaver.slideDelaySeconds * 1000L)
                    }
                }, config.display.screenSaver.slideDelaySeconds * 1000L)
            }
        } else {
            showMediaUnavailable()
        }
    }
    
    private fun startFileBasedScreenSaver() {
        // Find any image or video files
        val mediaFiles = screenSaverMedia("image", "video")

        if (mediaFiles.isNotEmpty()) {
            val mediaFile = if (config.display.screenSaver.randomizeImages) {
                mediaFiles.random()
            } else {
                mediaFiles.first()
            }

            // The lowercased extension decides the branch, so "PHOTO.JPG" is shown as an image.
            val extension = mediaFile.extension.lowercase()

            if (extension in IMAGE_EXTENSIONS) {
                imageView.visibility = View.VISIBLE
                videoView.visibility = View.GONE
                webView.visibility = View.GONE
                val bitmap = BitmapFactory.decodeFile(mediaFile.absolutePath)
                imageView.setImageBitmap(bitmap)
            } else {
                // Anything else the scan returned goes to the player; one it cannot play shows the
                // unavailable overlay through its error listener.
                startVideoPlayback(mediaFile)
            }
        } else {
            showMediaUnavailable()
        }
    }

    private fun showMediaUnavailable() {
        imageView.visibility = View.GONE
        videoView.visibility = View.GONE
        webView.visibility = View.GONE
        // The retry callback reruns startScreenSaver, which rescans the media for the configured
        // mode.
        overlays.showOffline(KioskStateOverlays.OfflineReason.MEDIA_MISSING, 0) {
            startScreenSaver()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, stopping the slideshow and URL
        // loops before the views go away.
        handler.removeCallbacksAndMessages(null)
        slideShowRunnable = null
        overlays.release()
        videoView.stopPlayback()
    }

    private companion object {
        /** Shown as images: by the folder scan and by file mode alike. */
        val IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "gif", "webp", "avif", "bmp")
    }
}
