/*
 * Drives the storage endpoints end to end through a signed-in panel: each test starts a real
 * server from TestServer over a temporary folder, saves a connector pointing at it with
 * /api/storage/save, and then checks both the JSON answers and the files on disk. The tests cover
 * browsing, file management, background transfers, media resolving and SFTP host-key pinning.
 * setUp resets the stores before signing in, so every test starts with no connectors, playlists or
 * layouts, and tearDown closes the panel. Answers are decoded by Gson into plain maps, so JSON
 * numbers come back as Double (2.0, 11.0) and arrays as lists of maps.
 */
package io.torrara.kiosk.media.storage

import android.net.Uri
import com.google.gson.Gson
import io.torrara.kiosk.Answer
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.LayoutWidget
import io.torrara.kiosk.MediaPlaylist
import io.torrara.kiosk.Panel
import io.torrara.kiosk.PlaylistItem
import io.torrara.kiosk.ScreenLayout
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.freshStores
import io.torrara.kiosk.media.MediaCache
import io.torrara.kiosk.media.MediaLibrary
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The storage jobs, through ConfigWebServer as the web panel calls them, against real servers. */
@RunWith(RobolectricTestRunner::class)
class StorageJobsTest {
    /**
     * Each test gets its own folders, which are deleted afterwards, so served trees never carry
     * over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    private lateinit var panel: Panel

    /**
     * The stores are reset before signIn so that the new session is made against empty stores.
     */
    @Before fun setUp() {
        freshStores()
        panel = Panel(context).signIn(context)
    }

    @After fun tearDown() = panel.close()

    /** A served folder whose base folder "kiosk" holds [files], each holding its own name. */
    private fun served(vararg files: String): File = tmp.newFolder().also { dir ->
        File(dir, "kiosk").mkdir()
        // Each file holds its own file name, so served("pics/a.jpg") writes "a.jpg" into
        // kiosk/pics/a.jpg, and that is the body that downloads and streams read back later;
        // mkdirs creates any nested folders first.
        files.forEach { File(dir, "kiosk/$it").apply { parentFile!!.mkdirs(); writeText(name) } }
    }

    /**
     * Gson decodes into an untyped map, so callers compare numbers as Double and cast nested
     * values themselves.
     */
    private fun Answer.map() = Gson().fromJson(text, Map::class.java)

    /**
     * Every connector is saved with user "u", password "p" and base folder /kiosk, which match
     * TestServer's credentials and the folder served() creates; extra is spliced in before the
     * closing brace, so it must begin with a comma, as the SFTP test's ",\"port\":…" does.
     */
    private fun save(id: String, type: String, url: String, extra: String = "") = panel.call("/api/storage/save",
        """{"id":"$id","name":"$id","type":"$type","url":"$url","username":"u","password":"p","basePath":"/kiosk"$extra}""",
    )

    /**
     * The cast is unchecked, so a key holding something other than a list of objects fails only
     * where an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<*, *>.list(key: String) = this[key] as List<Map<*, *>>

    @Test fun savesTestsAndBrowsesAConnector() {
        TestServer.webdav(served("pics/a.jpg", "b.txt")).use { server ->
            val url = "http://127.0.0.1:${server.port}"
            save("nas", "webdav", url)
            // The connector listing reports whether a password is stored, never the password
            // itself.
            val listed = panel.call("/api/storage").map().list("connectors").single { it["id"] == "nas" }
            assertEquals(true, listed["hasPassword"])
            assertFalse(listed.containsKey("password"))
            // A blank password keeps the stored one, for saving and for testing.
            panel.call("/api/storage/save", """{"id":"nas","password":""}""")
            val tested = panel.call("/api/storage/test",
                """{"id":"nas","type":"webdav","url":"$url","username":"u","password":"","basePath":"/kiosk"}""",
            ).map()
            // served("pics/a.jpg", "b.txt") leaves b.txt and the folder pics directly in /kiosk,
            // hence 1 file and 1 folder; the connection only succeeds if the blank password fell
            // back to the stored "p".
            assertEquals("Connected. 1 file, 1 folder in the base folder.", tested["message"])
            val entry = panel.call("/api/storage/browse?connector=nas&path=/pics").map().list("entries").single()
            // A browse entry's uri is "connector:" followed by the connector id and the entry's
            // path inside the base folder.
            assertEquals(listOf("a.jpg", "/pics/a.jpg", "image", "connector:nas/pics/a.jpg"), listOf(entry["name"], entry["path"], entry["kind"], entry["uri"]))
            // A path that climbs above the base folder is refused with 403 rather than listed.
            assertEquals(403, panel.call("/api/storage/browse?connector=nas&path=/../..").code)
        }
    }

    @Test fun fileManagerMakesUploadsRenamesDownloadsAndRemoves() {
        val dir = served()
        TestServer.webdav(dir).use { server ->
            save("nas", "webdav", "http://127.0.0.1:${server.port}")
            fun call(path: String, json: String) = panel.call("/api/storage/$path", json)
            assertEquals(true, call("mkdir", """{"connector":"nas","path":"/","name":"docs"}""").map()["success"])
            // mkdir applies the same rule as browse: a parent path of "/.." is refused with 403.
            assertEquals(403, call("mkdir", """{"connector":"nas","path":"/..","name":"x"}""").code)
            // One multipart field per file, as the file manager posts it.
            val stored = panel.call("/api/storage/upload?connector=nas&path=/docs", type = "multipart/form-data; boundary=XyZ",
                bytes = "--XyZ\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nreport body\r\n--XyZ--\r\n".toByteArray())
            // The upload answer lists what was stored, with the path built from the target folder
            // and the part's filename.
            assertEquals("/docs/a.txt", stored.map().list("entries").single()["path"])
            assertEquals("/docs/b.txt", call("rename", """{"connector":"nas","path":"/docs/a.txt","name":"b.txt"}""").map()["path"])
            val download = panel.call("/api/storage/download?connector=nas&path=/docs/b.txt")
            assertEquals("report body", download.text)
            // The download name is sent in the UTF-8 filename* form of Content-Disposition.
            assertEquals("attachment; filename*=UTF-8''b.txt", download.header("Content-Disposition"))

            // What a playlist uses is removed only when forced; a dry run counts without removing.
            ConfigManager.update(context) {
                // The playlist item points at the file inside /docs, so removing the folder
                // affects something a playlist uses.
                it.display.playlists = mutableListOf(MediaPlaylist("p1", "Lobby", mutableListOf(PlaylistItem(source = "connector:nas/docs/b.txt"))))
            }
            // The JSON is left open so that each call appends its own options and the closing
            // brace.
            val remove = """{"connector":"nas","paths":["/docs"]"""
            val refused = call("remove", "$remove}")
            // Without force the removal is refused with 409, and usedBy names each playlist that
            // refers to something inside the paths.
            assertEquals(409, refused.code)
            assertEquals(listOf("Playlist “Lobby”"), refused.map()["usedBy"])
            val counted = call("remove", """$remove,"dryRun":true}""").map()
            // The dry run counts one file of 11 bytes, the length of "report body", and reports
            // the same users.
            assertEquals(mapOf("files" to 1.0, "bytes" to 11.0, "usedBy" to listOf("Playlist “Lobby”")), counted)
            assertTrue(File(dir, "kiosk/docs/b.txt").isFile)
            assertEquals(true, call("remove", """$remove,"force":true}""").map()["success"])
            // A forced remove deletes the folder together with its contents.
            assertFalse(File(dir, "kiosk/docs").exists())
        }
    }

    @Test fun transfersCopyAndMoveIntoTheLibraryAndCanBeCancelled() {
        // Starting a transfer only returns a job id; the work runs in the background and is read
        // back through /api/transfers?id=.
        fun transfer(json: String) = panel.call("/api/transfers", json).map()["jobId"] as String
        fun job(id: String) = panel.call("/api/transfers?id=$id").map()["job"] as Map<*, *>
        // finishedAt reads 0 (decoded as 0.0) while the job runs, so finished polls until it is
        // set and then returns a fresh copy of the job.
        fun finished(id: String): Map<*, *> { waitFor("job $id") { job(id)["finishedAt"] != 0.0 }; return job(id) }

        val dir = served("album/1.jpg", "album/2.jpg", "more/3.jpg")
        TestServer.webdav(dir).use { server ->
            save("nas", "webdav", "http://127.0.0.1:${server.port}")
            val copy = finished(transfer("""{"op":"copy","from":"nas","to":"local","paths":["/album"],"target":"/"}"""))
            // Both files hold five-character names ("1.jpg", "2.jpg"), so the copy counts 2 files
            // and 10 bytes, all of them done.
            assertEquals(listOf("done", 2.0, 2.0, 10.0, 10.0), listOf("state", "filesTotal", "filesDone", "bytesTotal", "bytesDone").map { copy[it] })
            assertEquals(listOf("1.jpg", "2.jpg"), MediaLibrary.list(context).filter { it.folder == "album" }.map { it.name }.sorted())
            // A copy leaves its source in place.
            assertTrue(File(dir, "kiosk/album/1.jpg").isFile)
            // A move that skips names already there was not copied whole, so its sources stay.
            finished(transfer("""{"op":"move","from":"nas","to":"local","paths":["/album"],"overwrite":"skip"}"""))
            assertTrue(File(dir, "kiosk/album/1.jpg").isFile)
            // A move with the default overwrite copies everything, so its source folder is
            // removed, as the next two checks show.
            assertEquals("done", finished(transfer("""{"op":"move","from":"nas","to":"local","paths":["/more"]}"""))["state"])
            assertEquals(listOf("3.jpg"), MediaLibrary.list(context).filter { it.folder == "more" }.map { it.name })
            assertFalse(File(dir, "kiosk/more").exists())
        }
        // A job still waiting for a server that has not answered stops once cancelled.
        val waiting = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { silent ->
            ConfigManager.update(context) {
                // This connector is added straight to the config rather than through save, since
                // it needs no credentials.
                it.media.connectors.add(StorageConnector(id = "slow", name = "slow", type = "http", url = "http://127.0.0.1:${silent.localPort}"))
            }
            transfer("""{"from":"slow","to":"local","paths":["/x.jpg"]}""").also { id ->
                waitFor("the scan") { job(id)["state"] == "scanning" }
                assertEquals(true, panel.call("/api/transfers/cancel", """{"id":"$id"}""").map()["success"])
            }
        }
        // The socket has been closed by now, and the job must still finish as cancelled.
        assertEquals("cancelled", finished(waiting)["state"])
        panel.call("/api/transfers/clear", "{}")
        // Clearing removes the finished jobs, leaving an empty list.
        assertEquals(emptyList<Any>(), panel.call("/api/transfers").map()["jobs"])
    }

    @Test fun publishedSourcesStreamWithATicketThenPlayFromTheCache() {
        TestServer.webdav(served("pics/a.jpg", "secret.jpg")).use { dav ->
            TestServer.rclone("http", served("b.jpg")).use { web ->
                save("nas", "webdav", "http://127.0.0.1:${dav.port}")
                ConfigManager.update(context) {
                    // A layout widget whose src is folder:nas/pics publishes that folder;
                    // secret.jpg lies outside it, so resolving it directly gives no items.
                    it.display.layouts = mutableListOf(ScreenLayout(id = "l1", widgets = mutableListOf(LayoutWidget(settings = mapOf("src" to "folder:nas/pics")))))
                }
                // The player calls these without a session.
                panel.cookie = null
                fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
                fun resolve(uris: String) = panel.call("/api/media/resolve?uris=${encode(uris)}").map().list("items")
                assertEquals(emptyList<Any>(), resolve("connector:nas/secret.jpg"))

                // The published folder resolves to its one file; state is downloading while the
                // cache fills, and url is a stream address carrying uri, exp and sig.
                val first = resolve("folder:nas/pics").single()
                assertEquals(listOf("connector:nas/pics/a.jpg", "downloading"), listOf(first["source"], first["state"]))
                val ticket = Uri.parse(first["url"] as String)
                val uri = ticket.getQueryParameter("uri")!!
                val (exp, sig) = listOf("exp", "sig").map { ticket.getQueryParameter(it)!! }
                fun stream(exp: String, sig: String, of: String = uri) = panel.call("/api/media/stream?uri=${encode(of)}&exp=$exp&sig=$sig")
                // While the cache is still filling, the ticket URL streams the file from the
                // server.
                assertEquals("a.jpg", panel.call(first["url"] as String).text)
                // The ticket is good for its own file only, and only until it expires.
                assertEquals(403, stream(exp, sig, "connector:nas/secret.jpg").code)
                val past = System.currentTimeMillis() - 1_000
                val key = ConfigManager.loadConfig(context).admin.mediaSigningKey
                // A signature made with the right key but an expiry one second in the past is
                // still refused, so the expiry is checked as well as the signature.
                assertEquals(403, stream("$past", MediaTicket.sign(key, uri, past)).code)

                val address = "http://127.0.0.1:${web.port}/kiosk/b.jpg"
                // A plain http address resolves to itself, with no ticket, while its copy is being
                // cached.
                assertEquals(listOf(address, "downloading"), resolve(address).single().let { listOf(it["url"], it["state"]) })
                for ((source, body) in listOf(uri to "a.jpg", address to "b.jpg")) {
                    waitFor("the cache of $source") { MediaCache.state(context, source).state == MediaCache.State.READY }
                    // The connector file is looked up again through its published folder, as at
                    // the first resolve; the http address is resolved as it is.
                    val cached = resolve(if (source == uri) "folder:nas/pics" else source).single()
                    assertEquals("ready", cached["state"])
                    // Once the cache is ready, the resolved url serves the cached copy, whose body
                    // is the file's own name.
                    assertEquals(body, panel.call(cached["url"] as String).text)
                }
            }
        }
    }

    @Test fun sftpPinsTheHostKeyOnFirstTestAndRefusesAChangedOne() {
        TestServer.sftp(served("a.txt")).use { server ->
            save("box", "sftp", "127.0.0.1", ""","port":${server.port}""")
            val test = """{"id":"box","type":"sftp","url":"127.0.0.1","port":${server.port},"username":"u","basePath":"/kiosk"}"""
            val first = panel.call("/api/storage/test", test).map()
            // The first test stores the server's host key on the connector, in the SHA256:
            // fingerprint form.
            val pinned = ConfigManager.loadConfig(context).media.connectors.single { it.id == "box" }.hostKey
            assertTrue(pinned, pinned.startsWith("SHA256:"))
            // served("a.txt") holds one file and no folders under /kiosk; the message also names
            // the pinned key.
            assertEquals("Connected. 1 file, 0 folders under /kiosk. Host key $pinned.", first["message"])
            assertEquals(true, panel.call("/api/storage/test", test).map()["success"])
            // Replacing the pinned key with a different value makes the next test meet a key that
            // does not match.
            ConfigManager.update(context) { c -> c.media.connectors.single { it.id == "box" }.hostKey = "SHA256:another" }
            val changed = panel.call("/api/storage/test", test).map()
            assertEquals(false, changed["success"])
            assertTrue(changed["message"].toString(), changed["message"].toString().contains("host key has changed"))
        }
    }
}
