/*
 * Opens a Panel on the Robolectric application without signing in, requests every page and shared
 * asset the panel serves itself, and checks each answers 200 with its expected Content-Type and a
 * non-empty body. The error page is read straight from the packaged assets instead.
 */
package io.torrara.kiosk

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
        Panel(context).use { panel ->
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
                val answer = panel.call(path)
                // The path is passed as the assertion message, so a failure names the entry that
                // broke.
                assertEquals(path, 200, answer.code)
                // favicon.ico is expected as image/png, not as an icon type.
                assertEquals(path, type, answer.header("Content-Type"))
                assertTrue(path, answer.bytes.isNotEmpty())
            }
        }
        // The error page is opened from the assets (ErrorPage.url), not through the server.
        assertTrue(context.assets.open("web/error.html").use { it.readBytes() }.isNotEmpty())
    }
}
