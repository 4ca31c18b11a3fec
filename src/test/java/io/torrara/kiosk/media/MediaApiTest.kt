package io.torrara.kiosk.media

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.freshStores
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException

/**
 * The library through MediaApi, handed real HTTP requests (parsed by NanoHTTPD's own session code,
 * without a socket) on the routes ConfigWebServer gives them.
 */
@RunWith(RobolectricTestRunner::class)
class MediaApiTest {

    private class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        val json: JsonObject get() = JsonParser.parseString(String(body)).asJsonObject
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val host = object : NanoHTTPD(0) {
        override fun serve(session: IHTTPSession): Response = when (session.uri) {
            "/api/media" -> MediaApi.list(context)
            "/api/media/upload" -> MediaApi.upload(context, session)
            "/api/media/delete" -> MediaApi.delete(context, session)
            "/api/media/reindex" -> MediaApi.reindex(context)
            "/api/playlist" -> MediaApi.savePlaylist(context, session)
            "/api/playlist/resolve" -> MediaApi.resolvePlaylist(context, session)
            "/fonts.css" -> MediaApi.fontFaces(context)
            else -> MediaApi.serve(context, session, session.uri.removePrefix("/media/"))
        }
    }

    @Before fun setUp() = freshStores()

    private fun call(method: String, path: String, body: ByteArray = ByteArray(0), vararg headers: String): Reply {
        val head = "$method $path HTTP/1.1\r\nHost: 127.0.0.1\r\n" +
            "Content-Length: ${body.size}\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n"
        val out = ByteArrayOutputStream()
        val temp = NanoHTTPD.DefaultTempFileManager()
        val type = Class.forName("fi.iki.elonen.NanoHTTPD\$HTTPSession")
        val session = type.getConstructor(
            NanoHTTPD::class.java, NanoHTTPD.TempFileManager::class.java,
            InputStream::class.java, OutputStream::class.java,
        ).apply { isAccessible = true }.newInstance(host, temp, ByteArrayInputStream(head.toByteArray() + body), out)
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

    // Native graphics, as the start runs: an image's size is read through the real decoder.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // Uploading it again brings back an item whose file was gone.
        MediaLibrary.file(context, first)!!.delete()
        assertEquals(first, uploadOne("a.png", png(0x00ff00)))
        assertEquals(200, call("GET", "/media/$first").status)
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
}
