package io.torrara.kiosk.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** The windows of the screens on show, by screen key ("" for the built-in one), for /api/screen.jpg. */
object ScreenMirror {

    private val windows = ConcurrentHashMap<String, Window>()

    fun register(key: String, window: Window) {
        windows[key] = window
    }

    fun unregister(key: String) {
        windows.remove(key)
    }

    /** A JPEG of that screen scaled to [width], drawn on the main thread; or null and the reason. */
    fun captureOrReason(key: String, width: Int, quality: Int): Pair<ByteArray?, String> {
        val window = windows[key] ?: return null to "No such screen"
        if (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
            return null to "Screenshots are blocked by the lockdown settings"
        }
        val task = FutureTask { draw(window, width, quality) }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
        return runCatching { task.get(5, TimeUnit.SECONDS) }
            .getOrElse { null to "The screen could not be drawn: ${it.message ?: it.javaClass.simpleName}" }
    }

    private fun draw(window: Window, width: Int, quality: Int): Pair<ByteArray?, String> {
        val view = window.decorView
        if (view.width <= 0 || view.height <= 0) return null to "The screen has not been laid out yet"
        val scale = width.toFloat() / view.width
        val bitmap = Bitmap.createBitmap(width, (view.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { scale(scale, scale) }.let { view.draw(it) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bitmap.recycle()
        return out.toByteArray() to ""
    }
}
