/*
 * Decodes an asset image on a new thread for each call, then hands the drawable to the main
 * thread, which sets it on the view. A failed decode is only logged, and the view keeps whatever
 * it showed before.
 */
package io.torrara.kiosk.ui

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

/**
 * Decodes an animated image from assets on a background thread and plays it
 * on an [ImageView], looping forever.
 */
object GifLoader {

    private const val TAG = "GifLoader"
    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadFromAssets(imageView: ImageView, assetPath: String) {
        // The application context is enough here, because it is used only to reach the assets.
        val context = imageView.context.applicationContext
        Thread({
            try {
                val source = ImageDecoder.createSource(context.assets, assetPath)
                val drawable = ImageDecoder.decodeDrawable(source)
                mainHandler.post {
                    imageView.setImageDrawable(drawable)
                    // A still image is set as it is; only an animated drawable gets infinite
                    // repeat and is started, on the main thread after it is attached.
                    if (drawable is AnimatedImageDrawable) {
                        drawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                        drawable.start()
                    }
                }
            } catch (error: Exception) {
                Log.w(TAG, "Could not decode $assetPath", error)
            }
        }, "gif-decode").start()
    }
}
