/*
 * Implements a storage provider over SFTP with JSch. Each operation opens a fresh SSH session and
 * sftp channel, runs one command, then disconnects both. The exception is open, whose returned
 * stream keeps its session and channel alive until it is closed. connect works out host, port and
 * authentication, and installs PinnedKeys with strict checking, so a key that differs from the
 * stored one ends the handshake. test lists the base folder and, if no key is stored yet, saves
 * the fingerprint seen during the handshake into the config; translate turns JSch errors into
 * StorageException messages.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Base64
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.UserInfo
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.StorageConnector
import java.io.InputStream
import java.security.MessageDigest
import java.util.Vector

/**
 * SFTP over SSH. The server's host key is pinned on first use, and private
 * keys are read from the connector.
 */
class SftpProvider : StorageProvider {

    override val type = "sftp"

    override fun capabilities(connector: StorageConnector) = Capabilities(
        true, true, true, true, true, false, true, true, true, false,
    )

    /**
     * The fingerprint is filled in by the host key callback during the handshake, before the
     * listing runs. It stays blank if connect fails first. For example, 1 file and 3 folders under
     * /media gives "Connected. 1 file, 3 folders under /media." followed by the host key.
     */
    override fun test(context: Context, connector: StorageConnector): String {
        var fingerprint = ""
        val entries = withChannel(connector, onHostKey = { fingerprint = it }) { channel ->
            read(channel, StoragePath.resolve(connector.basePath, "/"), connector)
        }
        // Trust on first use, pinned from then on. Without this a changed host
        // key would be waved through, which is the whole attack host keys guard
        // against.
        if (fingerprint.isNotBlank() && connector.hostKey.isBlank() && connector.id.isNotBlank()) {
            // The connector is looked up again by id inside the update, and its key is written
            // only if still blank. A key stored in the meantime is therefore never overwritten.
            ConfigManager.update(context) {
                it.media.connectors.firstOrNull { s -> s.id == connector.id }
                    ?.let { stored ->
                        if (stored.hostKey.isBlank()) {
                            stored.hostKey = fingerprint
                        }
                    }
            }
        }
        val files = entries.count { !it.isDirectory }
        val folders = entries.count { it.isDirectory }
        return "Connected. $files file${if (files == 1) "" else "s"}, " +
            "$folders folder${if (folders == 1) "" else "s"} under ${connector.basePath}." +
            if (fingerprint.isNotBlank()) " Host key $fingerprint." else ""
    }

    override fun list(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
    ): List<RemoteEntry> = withChannel(connector) { read(it, path, connector) }

    /**
     * ls returns a raw Vector, so the cast to LsEntry cannot be checked at compile time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(
        channel: ChannelSftp,
        path: StoragePath.PathRef,
        connector: StorageConnector,
    ): List<RemoteEntry> = (channel.ls(path.absolute) as Vector<ChannelSftp.LsEntry>)
        .filter { it.filename != "." && it.filename != ".." }
        .map { entry ->
            val attrs = entry.attrs
            // Paths are built from the listed folder's relative path, so entries stay relative to
            // the connector's base path.
            val relative = StoragePath.join(path.relative, entry.filename)
            // mTime is in seconds and is scaled to milliseconds (60 becomes 60000). Directories
            // get size 0 and a folder URI. The list is sorted with folders first, then by name
            // using plain String order.
            RemoteEntry(
                name = entry.filename,
                path = relative,
                isDirectory = attrs.isDir,
                sizeBytes = if (attrs.isDir) 0L else attrs.size,
                modifiedAt = attrs.mTime * 1_000L,
                uri = if (attrs.isDir) StorageUri.folder(connector.id, relative)
                else StorageUri.connector(connector.id, relative),
            )
        }
        .sortedWith(compareByDescending<RemoteEntry> { it.isDirectory }.thenBy { it.name })

    override fun open(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        offset: Long,
    ): InputStream {
        // The channel has to outlive the stream, so this one cannot use
        // withChannel().
        val session = connect(connector)
        // If anything fails before the stream is returned, the session is disconnected here,
        // because no stream exists yet to own it.
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(CONNECT_TIMEOUT_MS)
            // A positive offset resumes the download at that byte; zero or a negative offset reads
            // from the start.
            val stream = if (offset > 0) channel.get(path.absolute, null, offset)
            else channel.get(path.absolute)
            // Only close tears down the stream, channel and session. Each step sits in runCatching
            // so one failure does not skip the rest.
            return object : InputStream() {
                override fun read(): Int = stream.read()
                override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
                override fun available(): Int = stream.available()
                override fun close() {
                    runCatching { stream.close() }
                    runCatching { channel.disconnect() }
                    runCatching { session.disconnect() }
                }
            }
        } catch (e: Exception) {
            session.disconnect()
            throw translate(e, path.relative)
        }
    }

    override fun put(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        body: InputStream,
        sizeBytes: Long,
        onBytes: ((Long) -> Unit)?,
    ): RemoteEntry {
        // OVERWRITE mode replaces any existing file at the target path.
        withChannel(connector) { it.put(body, path.absolute, ChannelSftp.OVERWRITE) }
        // The entry is built from the arguments, not from a stat on the server, so sizeBytes is
        // the caller's figure.
        return RemoteEntry(
            name = path.name, path = path.relative, isDirectory = false,
            sizeBytes = sizeBytes,
            uri = StorageUri.connector(connector.id, path.relative),
        )
    }

    override fun delete(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
        recursive: Boolean,
    ) {
        withChannel(connector) { channel ->
            val attrs = runCatching { channel.stat(path.absolute) }.getOrNull()
            if (attrs?.isDir == true) channel.rmdir(path.absolute) else channel.rm(path.absolute)
        }
    }

    override fun mkdir(
        context: Context,
        connector: StorageConnector,
        path: StoragePath.PathRef,
    ): RemoteEntry {
        withChannel(connector) { it.mkdir(path.absolute) }
        return RemoteEntry(
            name = path.name, path = path.relative, isDirectory = true,
            uri = StorageUri.folder(connector.id, path.relative),
        )
    }

    override fun move(
        context: Context,
        connector: StorageConnector,
        from: StoragePath.PathRef,
        to: StoragePath.PathRef,
    ) {
        withChannel(connector) { it.rename(from.absolute, to.absolute) }
    }

    /**
     * connect is called before the try, so its errors, already translated, are not wrapped a
     * second time. Errors from the block name the connector, not the path. finally disconnects
     * both on success and on failure.
     */
    private fun <T> withChannel(
        connector: StorageConnector,
        onHostKey: ((String) -> Unit)? = null,
        block: (ChannelSftp) -> T,
    ): T {
        val session = connect(connector, onHostKey)
        var channel: ChannelSftp? = null
        try {
            channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(CONNECT_TIMEOUT_MS)
            return block(channel)
        } catch (e: Exception) {
            throw translate(e, connector.name)
        } finally {
            runCatching { channel?.disconnect() }
            runCatching { session.disconnect() }
        }
    }

    private fun connect(
        connector: StorageConnector,
        onHostKey: ((String) -> Unit)? = null,
    ): Session {
        val host = connector.url.trim().removePrefix("sftp://").removePrefix("ssh://")
            .substringBefore('/')
            .substringBefore(':')
        if (host.isBlank()) throw StorageException("Give it a server address")
        // A positive connector.port wins. Otherwise the digits after the last colon of the address,
        // ahead of any folder, are used, and failing that 22.
        val port = connector.port
            .takeIf { it > 0 }
            ?: connector.url.substringAfter("://").substringBefore('/').substringAfterLast(':', "").toIntOrNull()
            ?: 22

        val jsch = JSch()
        // With a private key, the connector's password is passed as the key's passphrase, and no
        // session password is set.
        if (connector.privateKey.isNotBlank()) {
            jsch.addIdentity(
                connector.id.ifBlank { "kiosk" },
                connector.privateKey.toByteArray(Charsets.UTF_8),
                null,
                connector.password.toByteArray(Charsets.UTF_8),
            )
        }

        // PinnedKeys decides acceptance. With strict checking and promptYesNo returning false,
        // JSch refuses a changed key instead of asking.
        jsch.setHostKeyRepository(PinnedKeys(connector.hostKey, onHostKey))
        val session = jsch.getSession(connector.username.ifBlank { "root" }, host, port)
        if (connector.privateKey.isBlank()) session.setPassword(connector.password)
        session.setConfig("StrictHostKeyChecking", "yes")
        session.setUserInfo(object : UserInfo {
            override fun getPassphrase(): String = connector.password
            override fun getPassword(): String = connector.password
            override fun promptPassphrase(message: String) = true
            override fun promptPassword(message: String) = true
            override fun promptYesNo(message: String) = false
            override fun showMessage(message: String) = Unit
        })
        // The same 15-second limit applies to the socket timeout, the session connect and the
        // channel connect.
        session.timeout = CONNECT_TIMEOUT_MS
        try {
            session.connect(CONNECT_TIMEOUT_MS)
        } catch (e: Throwable) {
            throw translate(e, connector.name)
        }
        return session
    }

    /**
     * Order matters. SFTP status codes are checked first, then message substrings. Any message
     * containing "HostKey" or "reject" is reported as a changed host key before the "Auth" check
     * is reached.
     */
    private fun translate(error: Throwable, what: String): StorageException {
        val message = error.message.orEmpty()
        return when {
            error is SftpException && error.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ->
                StorageException("Nothing at $what on the server")
            error is SftpException && error.id == ChannelSftp.SSH_FX_PERMISSION_DENIED ->
                StorageException("The server refused: no permission for $what")
            message.contains("HostKey", ignoreCase = true) || message.contains("reject", true) ->
                StorageException("The server's host key has changed since this connection was set up. Clear the stored key only if you know why it changed.")
            message.contains("Auth", ignoreCase = true) ->
                StorageException("Rejected the username, password or key")
            else -> StorageException(message.ifBlank { "Could not reach the server" }, error)
        }
    }

    /**
     * Trust on first use. A blank stored key accepts and reports, so the
     * connector can be saved with the fingerprint; anything else must match
     * exactly or the session is refused.
     */
    private class PinnedKeys(
        private val expected: String,
        private val onSeen: ((String) -> Unit)?,
    ) : HostKeyRepository {
        /**
         * onSeen runs on every check, before the comparison, so the caller learns the fingerprint
         * even when it does not match.
         */
        override fun check(host: String, key: ByteArray): Int {
            val fingerprint = fingerprintOf(key)
            onSeen?.invoke(fingerprint)
            if (expected.isBlank()) return HostKeyRepository.OK
            return if (fingerprint == expected) HostKeyRepository.OK
            else HostKeyRepository.CHANGED
        }

        /**
         * The fingerprint is "SHA256:" followed by the unpadded Base64 of the SHA-256 digest of
         * the raw key blob, the same form OpenSSH prints.
         */
        private fun fingerprintOf(key: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(key)
            return "SHA256:" + Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)
        }

        /**
         * The repository stores nothing. add and remove do nothing and lookups return empty
         * arrays, so the only pinned key is the one held in the connector.
         */
        override fun getKnownHostsRepositoryID() = "torrara"
        override fun getHostKey() = emptyArray<HostKey>()
        override fun getHostKey(host: String?, type: String?) = emptyArray<HostKey>()
        override fun add(hostkey: HostKey, ui: UserInfo?) = Unit
        override fun remove(host: String?, type: String?) = Unit
        override fun remove(host: String?, type: String?, key: ByteArray?) = Unit
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
    }
}
