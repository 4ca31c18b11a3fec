/*
 * Checks the media routes end to end over HTTP with a signed-in Panel: multipart upload, listing,
 * whole and ranged downloads, and de-duplication. It also covers deletion guarded by playlist use,
 * reindexing, playlist resolution and the generated font CSS. Every test starts on fresh stores,
 * and uploads are built by hand as multipart bodies with a fixed boundary.
 */
package io.torrara.kiosk.media

import android.content.Context
import io.torrara.kiosk.Answer
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.Panel
import io.torrara.kiosk.freshStores
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** The library through MediaApi, on the routes ConfigWebServer gives it, over real HTTP. */
@RunWith(RobolectricTestRunner::class)
class MediaApiTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel

    @Before fun setUp() {
        freshStores()
        // Fresh stores come first, so the sign-in and the uploads land in an empty database.
        panel = Panel(context).signIn(context)
    }

    @After fun tearDown() = panel.close()

    private fun get(path: String, vararg headers: Pair<String, String>) = panel.call(path, headers = mapOf(*headers))

    private fun postJson(path: String, json: String) = panel.call(path, json)

    private fun upload(vararg files: Pair<String, ByteArray>): Answer {
        val body = ByteArrayOutputStream()
        // Each file becomes its own part, named file0, file1 and so on, and the closing boundary
        // ends the body.
        files.forEachIndexed { i, (name, bytes) ->
            body.write(
                ("--b0undary\r\nContent-Disposition: form-data; name=\"file$i\"; filename=\"$name\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray(),
            )
            body.write(bytes)
            body.write("\r\n".toByteArray())
        }
        body.write("--b0undary--\r\n".toByteArray())
        return panel.call("/api/media/upload", type = "multipart/form-data; boundary=b0undary", bytes = body.toByteArray())
    }

    /**
     * Uploads one file and returns the id of the first item in the reply.
     */
    private fun uploadOne(name: String, bytes: ByteArray): String =
        upload(name to bytes).json.getAsJsonArray("items")[0].asJsonObject["id"].asString

    // Native graphics, as the start runs: an image's size is read through the real decoder.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadListAndServeWholeAndByRange() {
        val text = "0123456789".toByteArray()
        // Two parts in one request add two items.
        val added = upload("notes.txt" to text, "logo.png" to png(0xff0000)).json.getAsJsonArray("items")
        assertEquals(2, added.size())

        val items = get("/api/media").json.getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(setOf("notes.txt", "logo.png"), items.map { it["name"].asString }.toSet())
        val logo = items.first { it["name"].asString == "logo.png" }
        assertEquals("image", logo["kind"].asString)
        // png draws a 4 by 3 image, so a width of 4 shows the real decoder read it.
        assertEquals(4, logo["width"].asInt)
        val id = items.first { it["name"].asString == "notes.txt" }["id"].asString

        val whole = get("/media/$id")
        assertEquals(200, whole.code)
        assertArrayEquals(text, whole.bytes)
        // Byte ranges are inclusive. 2-4 of the ten bytes is three bytes, answered with 206 and
        // the total after the slash.
        val part = get("/media/$id", "Range" to "bytes=2-4")
        assertEquals(206, part.code)
        assertEquals("bytes 2-4/10", part.header("Content-Range"))
        assertEquals("234", part.text)
        // A suffix range takes the last three bytes, so bytes=-3 on ten bytes is 7-9.
        val tail = get("/media/$id", "Range" to "bytes=-3")
        assertEquals(listOf("bytes 7-9/10", "789"), listOf(tail.header("Content-Range"), tail.text))
    }

    @Test
    fun sameContentUploadedTwiceIsOneItem() {
        val first = uploadOne("a.png", png(0x00ff00))
        // The same bytes under another name give the same id, and the list still holds one item.
        assertEquals(first, uploadOne("copy of a.png", png(0x00ff00)))
        assertEquals(1, get("/api/media").json.getAsJsonArray("items").size())
        // Uploading it again brings back an item whose file was gone.
        MediaLibrary.file(context, first)!!.delete()
        assertEquals(first, uploadOne("a.png", png(0x00ff00)))
        assertEquals(200, get("/media/$first").code)
    }

    @Test
    fun deletingAnItemAPlaylistUsesIsRefusedUnlessForced() {
        val id = uploadOne("clip.png", png(0x0000ff))
        // The playlist points at the item through a media: source.
        postJson("/api/playlist", """{"id":"pl1","name":"Lobby","items":[{"source":"media:$id"}]}""")

        val refused = postJson("/api/media/delete", """{"id":"$id"}""")
        // The 409 answer names each user of the item, here the playlist by its name in curly
        // quotes.
        assertEquals(409, refused.code)
        assertEquals("Playlist “Lobby”", refused.json.getAsJsonArray("usedBy")[0].asString)
        // force deletes it anyway, after which its file is no longer served.
        assertEquals(200, postJson("/api/media/delete", """{"id":"$id","force":true}""").code)
        assertEquals(404, get("/media/$id").code)
    }

    @Test
    fun reindexFindsAFileThatLostItsRow() {
        val id = uploadOne("poster.png", png(0xffff00))
        // Only the database row goes. The file stays on disk for reindex to find.
        ConfigStore.get(context).mediaDelete(id)

        // An empty body posts the reindex, and count is how many files were brought back.
        assertEquals(1, panel.call("/api/media/reindex", bytes = ByteArray(0)).json["count"].asInt)
        val item = get("/api/media").json.getAsJsonArray("items")[0].asJsonObject
        assertEquals(id, item["id"].asString)
        assertEquals("image", item["kind"].asString)
    }

    @Test
    fun playlistWithALibraryItemResolvesToAPlayableUrl() {
        val bytes = png(0x123456)
        val id = uploadOne("slide.png", bytes)
        postJson("/api/playlist", """{"id":"pl2","name":"Slides","items":[{"source":"media:$id"}]}""")

        // Resolving gives each clip a state and a URL. A ready library clip's URL serves the
        // uploaded bytes unchanged.
        val clip = get("/api/playlist/resolve?id=pl2").json.getAsJsonArray("items")[0].asJsonObject
        assertEquals("ready", clip["state"].asString)
        assertArrayEquals(bytes, get(clip["url"].asString).bytes)
    }

    @Test
    fun fontsCssNamesAnUploadedFont() {
        // The content is not a real font, yet it is listed. The family name is the file name
        // without .ttf, and the format is truetype.
        val id = uploadOne("Brand Sans.ttf", "not really a font".toByteArray())
        val css = get("/fonts.css").text
        assertTrue(css, css.contains("font-family:\"Brand Sans\";src:url(\"/media/$id\") format(\"truetype\")"))
    }
}
