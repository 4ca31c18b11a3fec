package io.torrara.kiosk.media

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import io.torrara.kiosk.ConfigBackup
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.ConfigWebServer
import io.torrara.kiosk.KioskConfig
import io.torrara.kiosk.R
import io.torrara.kiosk.ScreenSaverActivity
import io.torrara.kiosk.ScreenSaverType
import io.torrara.kiosk.schedule.ScheduleSlot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import javax.imageio.ImageIO

/** The library through MediaApi, as ConfigWebServer hands it real HTTP requests. */
@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {

    private class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        val json: JsonObject get() = JsonParser.parseString(String(body)).asJsonObject
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: ConfigWebServer
    private lateinit var token: String

    @Before
    fun freshStore() {
        val field = ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as ConfigStore?)?.close()
        field.set(null, null)
        ConfigManager.invalidate()
        server = ConfigWebServer(0, context)
        token = server.issueLocalSession()
    }

    /** One request, parsed and answered by NanoHTTPD's own session code, without a socket. */
    private fun call(method: String, path: String, body: ByteArray = ByteArray(0), vararg headers: String): Reply {
        val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: session_token=$token\r\n" +
            "Content-Length: ${body.size}\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n"
        val out = ByteArrayOutputStream()
        val temp = NanoHTTPD.DefaultTempFileManager()
        val type = Class.forName("fi.iki.elonen.NanoHTTPD\$HTTPSession")
        val session = type.getConstructor(
            NanoHTTPD::class.java, NanoHTTPD.TempFileManager::class.java,
            InputStream::class.java, OutputStream::class.java,
        ).apply { isAccessible = true }.newInstance(server, temp, ByteArrayInputStream(head.toByteArray() + body), out)
        try {
            type.getMethod("execute").apply { isAccessible = true }.invoke(session)
        } catch (e: InvocationTargetException) {
            // NanoHTTPD ends a closed connection by throwing once the response is written.
        } finally {
            temp.clear()
        }
        val raw = out.toByteArray()
        val end = String(raw, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        val lines = String(raw, 0, end, Charsets.ISO_8859_1).split("\r\n")
        val fields = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        return Reply(lines[0].split(' ')[1].toInt(), fields, raw.copyOfRange(end + 4, raw.size))
    }

    private fun postJson(path: String, json: String) =
        call("POST", path, json.toByteArray(), "Content-Type: application/json")

    private fun upload(vararg files: Pair<String, ByteArray>): Reply {
        val body = ByteArrayOutputStream()
        files.forEachIndexed { i, (name, bytes) ->
            body.write(
                ("--b0undary\r\nContent-Disposition: form-data; name=\"file$i\"; filename=\"$name\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray(),
            )
            body.write(bytes)
            body.write("\r\n".toByteArray())
        }
        body.write("--b0undary--\r\n".toByteArray())
        return call("POST", "/api/media/upload", body.toByteArray(), "Content-Type: multipart/form-data; boundary=b0undary")
    }

    private fun uploadOne(name: String, bytes: ByteArray): String =
        upload(name to bytes).json.getAsJsonArray("items")[0].asJsonObject["id"].asString

    private fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", it)
    }.toByteArray()

    @Test
    fun uploadListAndServeWholeAndByRange() {
        val text = "0123456789".toByteArray()
        val added = upload("notes.txt" to text, "logo.png" to png(0xff0000)).json.getAsJsonArray("items")
        assertEquals(2, added.size())

        val items = call("GET", "/api/media").json.getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(setOf("notes.txt", "logo.png"), items.map { it["name"].asString }.toSet())
        val logo = items.first { it["name"].asString == "logo.png" }
        assertEquals("image", logo["kind"].asString)
        assertEquals(4, logo["width"].asInt)
        val id = items.first { it["name"].asString == "notes.txt" }["id"].asString

        val whole = call("GET", "/media/$id")
        assertEquals(200, whole.status)
        assertArrayEquals(text, whole.body)
        val part = call("GET", "/media/$id", ByteArray(0), "Range: bytes=2-4")
        assertEquals(206, part.status)
        assertEquals("bytes 2-4/10", part.headers["content-range"])
        assertEquals("234", String(part.body))
    }

    @Test
    fun sameContentUploadedTwiceIsOneItem() {
        val first = uploadOne("a.png", png(0x00ff00))
        assertEquals(first, uploadOne("copy of a.png", png(0x00ff00)))
        assertEquals(1, call("GET", "/api/media").json.getAsJsonArray("items").size())
    }

    @Test
    fun deletingAnItemAPlaylistUsesIsRefusedUnlessForced() {
        val id = uploadOne("clip.png", png(0x0000ff))
        postJson("/api/playlist", """{"id":"pl1","name":"Lobby","items":[{"source":"media:$id"}]}""")

        val refused = postJson("/api/media/delete", """{"id":"$id"}""")
        assertEquals(409, refused.status)
        assertEquals("Playlist “Lobby”", refused.json.getAsJsonArray("usedBy")[0].asString)
        assertEquals(200, postJson("/api/media/delete", """{"id":"$id","force":true}""").status)
        assertEquals(404, call("GET", "/media/$id").status)
    }

    @Test
    fun reindexFindsAFileThatLostItsRow() {
        val id = uploadOne("poster.png", png(0xffff00))
        ConfigStore.get(context).mediaDelete(id)

        assertEquals(1, call("POST", "/api/media/reindex").json["count"].asInt)
        val item = call("GET", "/api/media").json.getAsJsonArray("items")[0].asJsonObject
        assertEquals(id, item["id"].asString)
        assertEquals("image", item["kind"].asString)
    }

    @Test
    fun playlistWithALibraryItemResolvesToAPlayableUrl() {
        val bytes = png(0x123456)
        val id = uploadOne("slide.png", bytes)
        postJson("/api/playlist", """{"id":"pl2","name":"Slides","items":[{"source":"media:$id"}]}""")

        val clip = call("GET", "/api/playlist/resolve?id=pl2").json.getAsJsonArray("items")[0].asJsonObject
        assertEquals("ready", clip["state"].asString)
        assertArrayEquals(bytes, call("GET", clip["url"].asString).body)
    }

    @Test
    fun fontsCssNamesAnUploadedFont() {
        val id = uploadOne("Brand Sans.ttf", "not really a font".toByteArray())
        val css = String(call("GET", "/fonts.css").body)
        assertTrue(css, css.contains("font-family:\"Brand Sans\";src:url(\"/media/$id\") format(\"truetype\")"))
    }

    private fun startScreenSaver(): ScreenSaverActivity {
        val config = KioskConfig().apply {
            display.screenSaver.type = ScreenSaverType.IMAGE
            display.screenSaver.slideDelaySeconds = 5
        }
        val intent = Intent(context, ScreenSaverActivity::class.java).putExtra("config", config.toJson())
        return Robolectric.buildActivity(ScreenSaverActivity::class.java, intent).setup().get()
    }

    @Test
    fun screenSaverShowsTheLibraryImagesInTurn() {
        val ids = setOf(uploadOne("one.png", png(0x111111)), uploadOne("two.png", png(0x222222)))
        uploadOne("readme.txt", "not an image".toByteArray())
        val activity = startScreenSaver()
        val image = activity.findViewById<ImageView>(R.id.screensaverImage)
        fun shown() = java.io.File(shadowOf((image.drawable as BitmapDrawable).bitmap).createdFromPath).nameWithoutExtension

        val first = shown()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(ids, setOf(first, shown()))
    }

    @Test
    fun screenSaverWithNoImagesShowsTheMediaMissingOverlay() {
        val activity = startScreenSaver()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
        assertEquals(
            context.getString(R.string.offline_subtitle_media),
            activity.findViewById<TextView>(R.id.offlineSubtitle).text.toString(),
        )
    }

    @Test
    fun backupImportedOnAFreshStoreRestoresConfigMediaAndSchedule() {
        ConfigManager.update(context) { it.admin.deviceName = "Lobby panel" }
        val id = MediaLibrary.add(context, "map.png", "", ByteArrayInputStream(png(0x654321)), "floors", "maps").id
        ConfigStore.get(context).slotPut(ScheduleSlot(id = "s1", screenKey = "main", layoutId = "l1", startMinute = 60, endMinute = 120))
        val backup = ConfigBackup.export(context)

        ConfigStore.get(context).close()
        context.deleteDatabase("torrara_config.db")
        freshStore()
        assertTrue(MediaLibrary.list(context).isEmpty())

        ConfigBackup.import(context, backup)
        assertEquals("Lobby panel", ConfigManager.loadConfig(context).admin.deviceName)
        val item = MediaLibrary.find(context, id)!!
        assertEquals(listOf("map.png", "floors", "maps"), listOf(item.name, item.folder, item.tags))
        assertEquals(listOf("s1"), ConfigStore.get(context).slotsAll().map { it.id })
    }
}
