/*
 * Checks hosted sites through the signed-in Panel. Archives are uploaded as multipart or deployed
 * from a URL, served under /apps/<id>/ without a sign-in, and updated and deleted through the site
 * API. zip builds archives in memory, upload wraps one in the page's multipart form, and site
 * picks one entry from the site list. The tests also require path escapes to be refused on upload,
 * on request and through a changed entry.
 */
package io.torrara.kiosk.media

import android.content.Context
import com.sun.net.httpserver.HttpServer
import io.torrara.kiosk.Panel
import io.torrara.kiosk.freshStores
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Hosted sites: uploaded or deployed archives, served under /apps/<id>/. */
@RunWith(RobolectricTestRunner::class)
class SiteHostingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel

    @Before fun setUp() {
        freshStores()
        panel = Panel(context).signIn(context)
    }

    @After fun tearDown() = panel.close()

    /**
     * Each pair is an entry name and its text content, written in order.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()

    /** The archive as the sites page posts it: one multipart file field. */
    private fun upload(query: String, archive: ByteArray) = panel.call(
        "/api/sites/upload?$query", type = "multipart/form-data; boundary=XyZ",
        bytes = "--XyZ\r\nContent-Disposition: form-data; name=\"archive\"; filename=\"site.zip\"\r\nContent-Type: application/zip\r\n\r\n".toByteArray() +
            archive + "\r\n--XyZ--\r\n".toByteArray(),
    )

    /**
     * single fails unless exactly one listed site has the id.
     */
    private fun site(id: String) = panel.call("/api/sites").json.getAsJsonArray("sites").map { it.asJsonObject }.single { it["id"].asString == id }

    @Test fun anUploadedBuildIsServedFromItsOutputFolder() {
        // The archive sits under one top folder with a build script and a dist folder. The
        // expected entry is dist/index.html relative to the site, with kind node-built.
        val built = zip(
            "shop/package.json" to """{"scripts":{"build":"vite build"}}""",
            "shop/dist/index.html" to "<script src=\"app.js\"></script>",
            "shop/dist/app.js" to "start()",
        )
        val site = upload("id=shop&name=Shop", built).json.getAsJsonObject("site")
        assertEquals("dist/index.html", site["entry"].asString)
        assertEquals("node-built", site["kind"].asString)
        assertTrue(site("shop")["servable"].asBoolean)
        panel.cookie = null // served outside the sign-in
        assertEquals("<script src=\"app.js\"></script>", panel.call("/apps/shop/").text)
        assertEquals("start()", panel.call("/apps/shop/app.js").text)
        // Without fallback, a path that is not a file is 404.
        assertEquals(404, panel.call("/apps/shop/orders/7").code)
        // A path that climbs out of the site folder is 404 too.
        assertEquals(404, panel.call("/apps/shop/../../shared_prefs/x.xml").code)
        // Signs back in, since the update calls below need a session.
        panel.signIn(context)

        // A single-page app falls back to its entry for any address that is not a file.
        assertTrue(panel.call("/api/sites/update", """{"id":"shop","spaFallback":true,"name":"Shop 2"}""").json["success"].asBoolean)
        assertEquals("<script src=\"app.js\"></script>", panel.call("/apps/shop/orders/7").text)
        assertEquals("Shop 2", site("shop")["name"].asString)
        // Its entry goes through the same site-root check: one outside the folder serves nothing.
        panel.call("/api/sites/update", """{"id":"shop","entry":"../../../databases/torrara_config.db"}""")
        assertEquals(404, panel.call("/apps/shop/orders/7").code)
        // Updating an unknown id is 404.
        assertEquals(404, panel.call("/api/sites/update", """{"id":"nowhere"}""").code)

        assertTrue(panel.call("/api/sites/delete", """{"id":"shop"}""").json["success"].asBoolean)
        assertEquals(404, panel.call("/apps/shop/").code)
        // Deleting also removes the site's folder.
        assertFalse(SiteHosting.dirFor(context, "shop").exists())
    }

    @Test fun refusedAndUnservableArchivesAreTold() {
        // One entry that climbs out of the archive's root refuses the whole upload with 400.
        // Nothing is written outside, and no site is recorded.
        val escaping = upload("id=evil", zip("index.html" to "hi", "../../escaped.html" to "x"))
        assertEquals(400, escaping.code)
        assertTrue(escaping.json["error"].asString.startsWith("Refused"))
        assertFalse(File(context.filesDir, "escaped.html").exists())
        assertTrue(panel.call("/api/sites").json.getAsJsonArray("sites").isEmpty)

        // A package.json with only a start script is taken as a server the panel cannot serve, yet
        // the site is still listed.
        upload("id=api", zip("package.json" to """{"scripts":{"start":"node server.js"}}"""))
        site("api").let {
            assertEquals("node-server", it["kind"].asString)
            assertFalse(it["servable"].asBoolean)
        }
    }

    @Test fun anArchiveIsDeployedFromAUrl() {
        val archive = zip("index.html" to "<h1>Menu</h1>")
        // A loopback server on a free port hands out the archive.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/menu.zip") { it.sendResponseHeaders(200, archive.size.toLong()); it.responseBody.use { out -> out.write(archive) } }
            start()
        }
        try {
            val url = "http://127.0.0.1:${host.address.port}/menu.zip"
            // Deploying fetches the archive, serves it at once, and keeps the source URL and the
            // update interval.
            val deployed = panel.call("/api/sites/deploy", """{"id":"menu","sourceUrl":"$url","updateHours":6}""").json
            assertEquals(url, deployed.getAsJsonObject("site")["sourceUrl"].asString)
            assertEquals("<h1>Menu</h1>", panel.call("/apps/menu/").text)
            assertEquals(6, site("menu")["updateHours"].asInt)
            // A redeploy needs only the id; a missing archive is refused.
            assertTrue(panel.call("/api/sites/deploy", """{"id":"menu"}""").json["success"].asBoolean)
            // The host has no such path, so the deploy is refused with 400.
            assertEquals(400, panel.call("/api/sites/deploy", """{"id":"x","sourceUrl":"http://127.0.0.1:${host.address.port}/none.zip"}""").code)
        } finally {
            host.stop(0)
        }
    }
}
