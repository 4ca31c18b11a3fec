/*
 * Shared test helpers: fixture layouts, HTTP calls to the kiosk's web service on port 8080 that
 * keep the main looper turning, a bounded wait on a condition, and a fixed GET WebResourceRequest
 * for driving a WebViewClient.
 */
package io.torrara.kiosk

import android.net.Uri
import android.webkit.WebResourceRequest
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.FutureTask

/** A published layout (revision 1), or a draft that was never published. */
fun layout(id: String, published: Boolean = true) = ScreenLayout(id = id, name = id).apply {
    revision = 1
    revisions.add(snapshot(0))
    // A draft keeps the default publishedRevision while still holding revision 1.
    if (published) publishedRevision = 1
}

class Reply(val code: Int, val type: String?, val body: ByteArray) {
    val text get() = String(body)
}

/** A request to the running web service, made off the main thread while the main looper turns. */
fun fetch(path: String, cookie: String? = null): Reply {
    val task = FutureTask {
        (URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection).run {
            cookie?.let { setRequestProperty("Cookie", it) }
            Reply(responseCode, contentType, (if (responseCode < 400) inputStream else errorStream).readBytes())
        }
    }
    // The request runs on its own thread while this thread turns the looper in 20 ms steps; get()
    // rethrows any failure of the request.
    Thread(task).start()
    while (!task.isDone) Kiosk.turn(20)
    return task.get()
}

/** Turns the main looper until [done], for at most [ms]. */
fun turnUntil(ms: Long = 8000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) Kiosk.turn(20)
    // Checks once more after the deadline, so a condition met during the last turn still counts.
    return done()
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
