package io.torrara.kiosk

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pages the panel shows itself, and the files every page shares, served without a login. */
@RunWith(RobolectricTestRunner::class)
class PanelPagesTest {

    @Test
    fun servesEachPageAndSharedFileWithItsContentType() {
        val context = RuntimeEnvironment.getApplication()
        val server = ConfigWebServer(0, context)
        server.start(5000, true)
        try {
            mapOf(
                "/renderer.html" to "text/html",
                "/setup.html" to "text/html",
                "/tokens.css" to "text/css",
                "/base.css" to "text/css",
                "/styles.css" to "text/css",
                "/icons.css" to "text/css",
                "/widgets.css" to "text/css",
                "/widgets.js" to "application/javascript",
                "/giraffe.png" to "image/png",
                "/favicon.ico" to "image/png",
            ).forEach { (path, type) ->
                val conn = URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection
                assertEquals(path, 200, conn.responseCode)
                assertEquals(path, type, conn.contentType)
                assertTrue(path, conn.inputStream.use { it.readBytes() }.isNotEmpty())
            }
        } finally {
            server.stop()
        }
        // The error page is opened from the assets (ErrorPage.url), not through the server.
        assertTrue(context.assets.open("web/error.html").use { it.readBytes() }.isNotEmpty())
    }
}
