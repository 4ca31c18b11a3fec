/*
 * Runs every storage provider against a real server of its type, plus the local store and the path
 * rules. roundTrip is the shared sequence: make a folder, upload, list, stat, read whole and from
 * an offset, rename, delete the file and then the folder recursively, and confirm the folder is
 * gone. Each test builds a connector for a TestServer port, runs roundTrip on it, and then checks
 * what is particular to that type: copy refusal on WebDAV, address forms on FTP and SFTP, key
 * encoding and signing on S3, case handling on local, and read-only access on HTTP. The
 * StoragePath checks at the end need no server.
 */
package io.torrara.kiosk.media.storage

import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.StorageConnector
import io.torrara.kiosk.freshStores
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each provider browses, uploads, downloads, renames and removes on a real server of its type. */
@RunWith(RobolectricTestRunner::class)
class StorageProvidersTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStores()

    /** The served folder, holding the connectors' base folder "/kiosk". */
    private fun served(): File = tmp.newFolder("served").also { File(it, "kiosk").mkdir() }

    /**
     * id, name and type are all the type string; url defaults to an http address on the port,
     * while ftp and sftp pass a bare host and rely on the port field.
     */
    private fun connector(type: String, port: Int, url: String = "http://127.0.0.1:$port") =
        StorageConnector(id = type, name = type, type = type, url = url, username = "u", password = "p", basePath = "/kiosk", port = port)

    /** mkdir, upload, list, stat, download (whole and resumed), rename, remove, on one connector. */
    private fun roundTrip(c: StorageConnector, name: String = "a b~*.txt") {
        val provider = StorageProviders.provider(c.type)
        // resolve turns a path relative to the connector's base folder into the reference the
        // provider methods take.
        fun ref(path: String) = StorageProviders.resolve(c, path)
        val body = "hello storage".toByteArray()
        provider.mkdir(context, c, ref("/docs"))
        provider.put(context, c, ref("/docs/$name"), body.inputStream(), body.size.toLong())
        val listed = provider.list(context, c, ref("/docs")).single()
        // The listed size is 13 bytes, the length of "hello storage".
        assertEquals(listOf(name, "/docs/$name", body.size.toLong()), listOf(listed.name, listed.path, listed.sizeBytes))
        // Only non-local listings are checked for a connector: URI built from the connector id and
        // the path.
        if (c.type != "local") assertEquals(StorageUri.connector(c.id, "/docs/$name"), listed.uri)
        // modifiedAt must fall within two minutes of now, a check that is skipped for FTP.
        if (c.type != "ftp") assertTrue("${listed.modifiedAt}", abs(System.currentTimeMillis() - listed.modifiedAt) < 120_000)
        assertTrue(provider.list(context, c, ref("/")).single { it.name == "docs" }.isDirectory)
        assertEquals("/docs/$name", provider.stat(context, c, ref("/docs/$name"))?.path)
        assertEquals("hello storage", provider.open(context, c, ref("/docs/$name")).use { String(it.readBytes()) })
        // An offset of 6 skips "hello " and reads only "storage".
        assertEquals("storage", provider.open(context, c, ref("/docs/$name"), 6).use { String(it.readBytes()) })
        provider.move(context, c, ref("/docs/$name"), ref("/docs/b.txt"))
        assertEquals(listOf("b.txt"), provider.list(context, c, ref("/docs")).map { it.name })
        // The file is deleted without recursion first, then the now-empty folder with it.
        provider.delete(context, c, ref("/docs/b.txt"), recursive = false)
        provider.delete(context, c, ref("/docs"), recursive = true)
        assertTrue(provider.list(context, c, ref("/")).none { it.name == "docs" })
    }

    @Test fun webdav() {
        val dir = served()
        TestServer.webdav(dir).use { server ->
            val c = connector("webdav", server.port)
            roundTrip(c)
            val provider = StorageProviders.provider("webdav")
            // Two one-byte files, a.txt holding "a" and b.txt holding "b", give copy a source and
            // a destination that is already taken.
            for (name in listOf("a", "b")) provider.put(context, c, StorageProviders.resolve(c, "/$name.txt"), name.byteInputStream(), 1)
            provider.copy(context, c, StorageProviders.resolve(c, "/a.txt"), StorageProviders.resolve(c, "/c.txt"))
            // The copy lands on the server's disk under the base folder.
            assertEquals("a", File(dir, "kiosk/c.txt").readText())
            // Copies and moves never replace what is already there.
            val refused = assertThrows(StorageException::class.java) {
                provider.copy(context, c, StorageProviders.resolve(c, "/a.txt"), StorageProviders.resolve(c, "/b.txt"))
            }
            assertEquals("Something is already there", refused.message)
            // a.txt, b.txt and the copy c.txt are the three files; the refused copy added nothing.
            assertEquals("Connected. 3 files, 0 folders in the base folder.", provider.test(context, c))
        }
    }

    @Test fun nextcloud() {
        // The server serves under /remote.php/dav/files/u while the connector URL is only host and
        // port, so the round trip passes only if the nextcloud provider adds that prefix itself.
        TestServer.webdav(served(), "--baseurl", "/remote.php/dav/files/u").use { roundTrip(connector("nextcloud", it.port)) }
    }

    @Test fun ftp() {
        TestServer.ftp(served()).use {
            val c = connector("ftp", it.port, "127.0.0.1")
            roundTrip(c)
            // The port may come with the address, ahead of a folder; a TLS address is refused, not sent in the clear.
            assertTrue(StorageProviders.provider("ftp").test(context, c.copy(port = 0, url = "ftp://127.0.0.1:${it.port}/kiosk")).startsWith("Connected."))
            assertThrows(StorageException::class.java) { StorageProviders.provider("ftp").test(context, c.copy(url = "ftps://127.0.0.1")) }
        }
    }

    @Test fun sftp() {
        TestServer.sftp(served()).use {
            val c = connector("sftp", it.port, "127.0.0.1")
            roundTrip(c, "a b~.txt")
            assertTrue(StorageProviders.provider("sftp").test(context, c.copy(port = 0, url = "sftp://127.0.0.1:${it.port}/kiosk")).startsWith("Connected."))
        }
    }

    @Test fun s3() {
        TestServer.s3("media").use { server ->
            val c = connector("s3", server.port).copy(bucket = "media", pathStyle = true)
            roundTrip(c)
            // SigV4 signs keys encoded as RFC 3986 has them: "*" escaped, "~" left as it is.
            assertEquals("docs/a%20b~%2A.txt", S3Signer.encodeKey("docs/a b~*.txt"))
            // A wrong secret makes the request signature fail the proxy's check, which the
            // provider reports as StorageException.
            assertThrows(StorageException::class.java) { StorageProviders.provider("s3").test(context, c.copy(password = "wrong")) }
        }
    }

    @Test fun local() {
        // The local connector is looked up from StorageUri.LOCAL; the lookup returns a nullable
        // value, hence the !!.
        val c = StorageProviders.connector(context, StorageUri.LOCAL)!!
        roundTrip(c)
        // Names that repeat ignoring case are listed apart, and each row opens its own file.
        val provider = StorageProviders.provider(c.type)
        // Each file's five-byte body is its own name, so reading a row back shows which file it
        // opened.
        for (name in listOf("a.txt", "A.txt")) provider.put(context, c, StorageProviders.resolve(c, "/$name"), name.byteInputStream(), 5)
        val rows = provider.list(context, c, StorageProviders.resolve(c, "/"))
        // Opening every listed row must give both bodies, so neither name hides the other.
        assertEquals(setOf("a.txt", "A.txt"), rows.map { row -> provider.open(context, c, StorageProviders.resolve(c, row.path)).use { String(it.readBytes()) } }.toSet())
        // Moving a folder leaves one whose name differs only in case where it is.
        for (folder in listOf("/docs", "/Docs/sub")) provider.mkdir(context, c, StorageProviders.resolve(c, folder))
        provider.move(context, c, StorageProviders.resolve(c, "/docs"), StorageProviders.resolve(c, "/archive"))
        // After the move, the folder list holds archive plus the untouched Docs/sub, in that
        // order.
        assertEquals(listOf("Docs/sub", "archive"), ConfigStore.get(context).mediaFolders())
    }

    @Test fun httpIndexIsReadOnly() {
        val dir = served()
        File(dir, "kiosk/pics").mkdirs()
        File(dir, "kiosk/pics/a b.jpg").writeText("jpeg")
        File(dir, "kiosk/listed").mkdirs()
        // The index lists a five-byte file and an entry ending in a slash, whose name comes back
        // without the slash and with size 0.
        File(dir, "kiosk/listed/index.json").writeText("""[{"name":"v.mp4","size":5},{"name":"sub/"}]""")
        TestServer.rclone("http", dir).use { server ->
            val c = connector("http", server.port).copy(username = "", password = "")
            val provider = StorageProviders.provider("http")
            fun ref(path: String) = StorageProviders.resolve(c, path)
            // Both the listed and pics folders show as directories; the rows are sorted because
            // the listing order is not fixed.
            assertEquals(listOf("listed" to true, "pics" to true), provider.list(context, c, ref("/")).map { it.name to it.isDirectory }.sortedBy { it.first })
            assertEquals(listOf("/pics/a b.jpg"), provider.list(context, c, ref("/pics")).map { it.path })
            assertEquals(listOf("v.mp4" to 5L, "sub" to 0L), provider.list(context, c, ref("/listed")).map { it.name to it.sizeBytes })
            // The space in the name survives the round trip, and offset 1 on "jpeg" reads "peg".
            assertEquals("peg", provider.open(context, c, ref("/pics/a b.jpg"), 1).use { String(it.readBytes()) })
            val refused = assertThrows(StorageException::class.java) {
                provider.put(context, c, ref("/pics/new.jpg"), "x".byteInputStream(), 1)
            }
            assertEquals("This storage does not support uploading", refused.message)
        }
        // A server that ignores Range sends the whole file; the open still starts at the offset.
        TestServer.process(dir) { listOf("/usr/bin/python3", "-m", "http.server", "--bind", "127.0.0.1", "-d", dir.path, "$it") }.use { server ->
            val c = connector("http", server.port).copy(username = "", password = "")
            assertEquals("peg", StorageProviders.provider("http").open(context, c, StorageProviders.resolve(c, "/pics/a b.jpg"), 1).use { String(it.readBytes()) })
        }
    }

    @Test fun pathsStayInsideTheirRoot() {
        // Doubled slashes and "." are dropped, ".." removes the segment before it, the trailing
        // slash goes and a leading one is added: "a//b/./x/../c/" becomes "/a/b/c".
        assertEquals("/a/b/c", StoragePath.normalise("a//b/./x/../c/"))
        // PathRef pairs the path relative to the connector with the full path under the base
        // folder.
        assertEquals(StoragePath.PathRef("/x/y", "/base/x/y"), StoragePath.resolve("/base", "/x/y"))
        assertEquals("/a/b", StoragePath.join("/a", "b"))
        // Each escape, including one written with a backslash, throws SecurityException instead of
        // resolving outside /base.
        for (escape in listOf("/..", "a/../../b", "..\\etc")) {
            assertThrows(SecurityException::class.java) { StoragePath.resolve("/base", escape) }
        }
        // A single name segment may not contain a slash.
        assertThrows(SecurityException::class.java) { StoragePath.segment("a/b") }
        // A NUL character anywhere in a path is refused.
        assertThrows(SecurityException::class.java) { StoragePath.normalise("a\u0000b") }
    }
}
