package io.torrara.kiosk.media.storage

import android.content.Context
import io.torrara.kiosk.StorageConnector
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A small FTP client over raw sockets. It speaks passive mode throughout, and
 * falls back to anonymous login when no username is set.
 *
 * Each operation opens a fresh control connection and closes it when done.
 */
class FtpProvider : StorageProvider {

    override val type = "ftp"

    override fun capabilities(connector: StorageConnector) = Capabilities(
        true, true, false, true,
        true, false, true, true, true, false,
    )

    override fun test(context: Context, connector: StorageConnector): String = Session(connector).use { session ->
        val entries = session.list(base(connector, "/"))
        val files = entries.count { !it.isDirectory }
        val dirs = entries.count { it.isDirectory }
        "Connected. $files file${if (files == 1) "" else "s"}, $dirs folder${if (dirs == 1) "" else "s"} in the base folder."
    }

    private fun base(connector: StorageConnector, path: String) =
        StoragePath.resolve(connector.basePath, path).absolute

    override fun list(context: Context, connector: StorageConnector, path: StoragePath.PathRef): List<RemoteEntry> =
        Session(connector).use { session ->
            session.list(path.absolute).map { entry ->
                entry.copy(
                    path = StoragePath.join(path.relative, entry.name),
                    uri = if (entry.isDirectory) StorageUri.folder(connector.id, StoragePath.join(path.relative, entry.name))
                    else StorageUri.connector(connector.id, StoragePath.join(path.relative, entry.name)),
                )
            }
        }

    override fun open(context: Context, connector: StorageConnector, path: StoragePath.PathRef, offset: Long): InputStream {
        val session = Session(connector)
        return try {
            val data = session.retrieve(path.absolute, offset)
            object : InputStream() {
                override fun read(): Int = data.read()

                override fun read(b: ByteArray, off: Int, len: Int): Int = data.read(b, off, len)

                override fun available(): Int = data.available()

                override fun close() {
                    // A failing data close must not stop the session from being closed.
                    runCatching { data.close() }
                    session.close()
                }
            }
        } catch (e: Exception) {
            session.close()
            throw e
        }
    }

    override fun put(
        context: Context, connector: StorageConnector, path: StoragePath.PathRef,
        body: InputStream, sizeBytes: Long, onBytes: ((Long) -> Unit)?,
    ): RemoteEntry {
        Session(connector).use { session ->
            session.store(path.absolute, body, onBytes)
        }
        // The size reported is the caller's sizeBytes, not a figure read back from the server.
        return RemoteEntry(
            path.name, path.relative, false, sizeBytes,
            uri = StorageUri.connector(connector.id, path.relative),
        )
    }

    override fun delete(context: Context, connector: StorageConnector, path: StoragePath.PathRef, recursive: Boolean) {
        Session(connector).use { session ->
            if (!session.tryCommand("DELE ${path.absolute}")) {
                session.command("RMD ${path.absolute}", "Could not remove ${path.name}")
            }
        }
    }

    override fun mkdir(context: Context, connector: StorageConnector, path: StoragePath.PathRef): RemoteEntry =
        Session(connector).use { session ->
            session.command("MKD ${path.absolute}", "Could not create ${path.name}")
            RemoteEntry(
                path.name, path.relative, true,
                uri = StorageUri.folder(connector.id, path.relative),
            )
        }

    override fun move(context: Context, connector: StorageConnector, from: StoragePath.PathRef, to: StoragePath.PathRef) {
        Session(connector).use { session ->
            session.command("RNFR ${from.absolute}", "Nothing at ${from.name}")
            session.command("RNTO ${to.absolute}", "Could not rename to ${to.name}")
        }
    }

    /**
     * One control connection and the login that came with it.
     */
    private class Session(connector: StorageConnector) : AutoCloseable {

        private val host: String
        private val port: Int
        private val control: Socket
        private val reader: BufferedReader
        private val writer: PrintWriter

        init {
            // This client speaks no TLS, so an ftps:// address is refused rather than sent in the clear.
            if (connector.url.trim().startsWith("ftps://")) throw StorageException("FTPS is not supported; use ftp:// or SFTP")
            // Any folder after the address is dropped, so "host:2121/media" gives port 2121.
            val stripped = connector.url.trim()
                .removePrefix("ftp://").substringBefore('/')
            host = stripped.substringBefore(':')
            port = connector.port.takeIf { it > 0 }
                ?: stripped.substringAfter(':', "21").toIntOrNull() ?: 21

            control = Socket().also { socket ->
                socket.connect(InetSocketAddress(host, port), 15_000)
                socket.soTimeout = 15_000
            }
            reader = BufferedReader(InputStreamReader(control.getInputStream()))
            writer = PrintWriter(control.getOutputStream(), true)

            try {
                expect(read(), 220, "Server did not greet us")
                val user = send("USER ${connector.username.ifBlank { "anonymous" }}")
                // 331 asks for a password. Any other reply must already be a login.
                if (user.first == 331) {
                    val pass = send("PASS ${connector.password.ifBlank { "guest@mail.example" }}")
                    expect(pass, 230, "Rejected the username or password")
                } else {
                    expect(user, 230, "Rejected the username")
                }
                // Binary mode: text mode would translate line endings and corrupt
                // every image and video on the way down.
                send("TYPE I")
            } catch (e: Exception) {
                // No caller can close a session whose constructor threw, so its socket is closed here.
                runCatching { control.close() }
                throw e
            }
        }

        /** Reads a reply, following multi-line forms to the terminating line. */
        private fun read(): Pair<Int, String> {
            val first = reader.readLine() ?: throw StorageException("Connection closed by the server")
            // Every reply must begin with a three-digit code. Anything else throws.
            val code = first.take(3).toIntOrNull() ?: throw StorageException("Unreadable reply: $first")
            var line = first
            // A hyphen after the code opens a multi-line reply, which ends at the first line
            // starting with the same code and a space, e.g. "211-" until "211 ".
            if (line.length > 3 && line[3] == '-') {
                val end = "$code "
                var next = reader.readLine()
                while (next != null && !next.startsWith(end)) {
                    line = next
                    next = reader.readLine()
                }
                // If the server hangs up mid-reply, the last line read stands in for the missing
                // terminator.
                line = next ?: line
            }
            return code to line
        }

        private fun send(command: String): Pair<Int, String> {
            writer.print("$command\r\n")
            writer.flush()
            return read()
        }

        private fun expect(reply: Pair<Int, String>, wanted: Int, message: String) {
            // Accepts the exact code or any reply in the same hundreds class, so a wanted 230 also
            // passes 202 and a wanted 220 passes any 2xx.
            if (reply.first != wanted && reply.first / 100 != wanted / 100) {
                throw StorageException("$message (${reply.second})")
            }
        }

        fun command(line: String, failure: String) {
            val reply = send(line)
            // 350 counts as success so that RNFR, which answers "pending further information",
            // does not throw before RNTO is sent.
            if (reply.first / 100 != 2 && reply.first != 350) {
                throw StorageException("$failure (${reply.second})")
            }
        }

        fun tryCommand(line: String): Boolean = send(line).first / 100 == 2

        /**
         * Negotiates a passive-mode data connection. The address arrives as six
         * numbers in the 227 reply.
         */
        private fun passive(): Socket {
            val reply = send("PASV")
            if (reply.first != 227) throw StorageException("Server refused passive mode (${reply.second})")
            val numbers = Regex("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)")
                .find(reply.second)?.groupValues
                ?: throw StorageException("Could not read the passive-mode address")

            // The data connection goes to the control host; only the port is
            // taken from the reply.
            // groupValues[0] is the whole match, so indexes 5 and 6 are the port bytes. For
            // example, 19,137 gives 19 * 256 + 137 = 5001.
            val dataPort = numbers[5].toInt() * 256 + numbers[6].toInt()
            return Socket().also {
                it.connect(InetSocketAddress(host, dataPort), 15_000)
                it.soTimeout = 15_000
            }
        }

        fun list(path: String): List<RemoteEntry> {
            // The data socket is opened before the command is sent. 125 and 150 are the
            // preliminary replies that mean the transfer is starting.
            val data = passive()
            val reply = send("LIST ${path.ifBlank { "/" }}")
            if (reply.first !in listOf(125, 150)) {
                data.close()
                throw StorageException("Server refused the listing (${reply.second})")
            }
            // The listing is read to end of stream before the closing reply, since the server
            // sends that reply only once the data connection is done.
            val lines = data.use { it.getInputStream().bufferedReader().readLines() }
            read() // the reply that closes the transfer
            return lines.mapNotNull { parseListLine(it) }
        }

        fun retrieve(path: String, offset: Long): InputStream {
            val data = passive()
            if (offset > 0) send("REST $offset")
            val reply = send("RETR $path")
            if (reply.first !in listOf(125, 150)) {
                data.close()
                throw StorageException("Server refused the file (${reply.second})")
            }
            // The caller closes the session once it has closed this stream.
            return data.getInputStream()
        }

        fun store(path: String, body: InputStream, onBytes: ((Long) -> Unit)?) {
            val data = passive()
            val reply = send("STOR $path")
            if (reply.first !in listOf(125, 150)) {
                data.close()
                throw StorageException("Server refused the upload (${reply.second})")
            }
            control.soTimeout = 0
            // Closing the data socket is what tells the server the upload has ended. The
            // completion reply below only arrives after that.
            data.use { socket -> Http.pump(body, socket.getOutputStream(), onBytes) }
            control.soTimeout = 15_000
            val done = read()
            if (done.first / 100 != 2) throw StorageException("The server rejected the upload (${done.second})")
        }

        override fun close() {
            // QUIT may fail on a dead connection. The socket is closed either way.
            runCatching { send("QUIT") }
            runCatching { control.close() }
        }
    }

    companion object {
        // Month, day, then either a time or a year; it marks where the size
        // ends and the name begins.
        private val DATE = Regex(
            "\\s(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\s+\\d{1,2}\\s+(\\d{1,2}:\\d{2}|\\d{4})\\s",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Parses one line of an FTP listing. Servers answer in one of two shapes:
         * the Unix `ls -l` style, or the Windows style. Anything neither shape
         * matches is skipped.
         */
        internal fun parseListLine(line: String): RemoteEntry? {
            if (line.isBlank()) return null

            // Windows / IIS style: 01-23-24  05:10PM       <DIR>          name
            val windows = Regex(
                "^\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{2}:\\d{2}(AM|PM)?\\s+(<DIR>|\\d+)\\s+(.+)$",
                RegexOption.IGNORE_CASE,
            ).find(line.trim())
            if (windows != null) {
                val isDir = windows.groupValues[2].equals("<DIR>", true)
                val name = windows.groupValues[3].trim()
                if (name == "." || name == "..") return null
                // Folders carry "<DIR>" in the size column, which does not parse and so becomes 0.
                val size = windows.groupValues[2].toLongOrNull() ?: 0L
                return RemoteEntry(
                    name = name, path = "/$name", isDirectory = isDir,
                    sizeBytes = size,
                )
            }

            // Unix style: -rw-r--r--   1 owner group      1234 Jan 23 17:10 name
            val trimmed = line.trim()
            // Skips the "total N" header that Unix listings start with.
            if (trimmed.startsWith("total ", true)) return null
            val permissions = trimmed.firstOrNull()
            // Only 'd' becomes a directory. Links, devices, pipes and sockets are listed as files.
            if (permissions !in listOf('d', '-', 'l', 'b', 'c', 'p', 's')) return null

            val dateAt = DATE.find(trimmed) ?: return null
            // Names keep their spaces; a link's " -> target" is not part of its name.
            val name = trimmed.substring(dateAt.range.last + 1).trim()
                .let { if (permissions == 'l') it.substringBefore(" -> ") else it }
            if (name.isBlank() || name == "." || name == "..") return null

            // The size is the numeric field immediately before the date.
            val sizeField = trimmed.substring(0, dateAt.range.first).trim()
            // The size is the last token before the date. For example, "-rw-r--r-- 1 owner group
            // 1234 Jan 23 17:10 a b.jpg" gives 1234.
            val size = sizeField.substringAfterLast(' ').toLongOrNull() ?: 0L

            return RemoteEntry(
                name = name, path = "/$name",
                isDirectory = permissions == 'd', sizeBytes = size,
            )
        }

    }
}
