/*
 * Starts the servers the storage tests run against, each on a free loopback port, and wraps each
 * one's stop action in an AutoCloseable TestServer so that tests can run it inside use. External
 * servers (rclone, pyftpdlib, python) run through process, which launches the command with the
 * chosen port and polls that port until it accepts connections. S3 runs in this process on s3proxy
 * over an in-memory blob store. waitFor is the shared polling helper, also used by the tests to
 * wait for jobs and caches.
 */
package io.torrara.kiosk.media.storage

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext

/** A real server for the storage tests on a free loopback port; user "u", password "p" where it asks. */
class TestServer private constructor(val port: Int, private val stop: () -> Unit) : AutoCloseable {
    override fun close() = stop()

    companion object {
        // The system picks a free port for a socket that is closed before returning, so the server
        // can then bind that number.
        fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        /** Runs [command] (given the port) and waits until the port takes connections. */
        fun process(dir: File, command: (Int) -> List<String>): TestServer {
            val port = freePort()
            val process = ProcessBuilder(command(port)).redirectErrorStream(true)
                .redirectOutput(File(dir.parentFile, "server-$port.log")).start()
            val until = System.currentTimeMillis() + 20_000
            // The port is tried with a 500 ms connect timeout every 100 ms; check fails at once if
            // the process has exited or 20 seconds have passed.
            while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isFailure) {
                check(process.isAlive && System.currentTimeMillis() < until) { "${command(port)} did not start" }
                Thread.sleep(100)
            }
            // Closing destroys the process and waits for it to exit, so the port is released
            // before the next test.
            return TestServer(port) { process.destroy(); process.waitFor() }
        }

        /** `rclone serve webdav|sftp|http` of [dir]. */
        fun rclone(kind: String, dir: File, vararg extra: String) = process(dir) { port ->
            listOf("rclone", "serve", kind, dir.path, "--addr", "127.0.0.1:$port", "--config", "",
                "--cache-dir", File(dir.parentFile, "rclone-cache").path) + extra
        }

        // WebDAV asks for user "u" and password "p"; extra arguments such as --baseurl are
        // appended after them.
        fun webdav(dir: File, vararg extra: String) = rclone("webdav", dir, "--user", "u", "--pass", "p", *extra)

        fun sftp(dir: File) = rclone("sftp", dir, "--user", "u", "--pass", "p")

        /** Debian's pyftpdlib, passive mode. */
        fun ftp(dir: File) = process(dir) { port ->
            listOf("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "$port", "-w", "-d", dir.path, "-u", "u", "-P", "p")
        }

        /** s3proxy in this process over an in-memory store; it checks the SigV4 signature of key "u", secret "p". */
        fun s3(bucket: String): TestServer {
            val port = freePort()
            // The transient-nio2 provider keeps the blobs in memory, so each server starts empty
            // apart from the bucket created next.
            val store = ContextBuilder.newBuilder("transient-nio2").credentials("u", "p").buildView(BlobStoreContext::class.java).blobStore
            store.createContainerInLocation(null, bucket)
            val proxy = S3Proxy.builder().blobStore(store).awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "u", "p")
                .endpoint(URI("http://127.0.0.1:$port")).build()
            proxy.start()
            // The port is returned only once the proxy reports STARTED.
            waitFor("s3proxy") { proxy.state == "STARTED" }
            return TestServer(port) { proxy.stop() }
        }
    }
}

/** Waits up to 20 s for [done]. */
fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is 20 seconds, polled every 50 ms; check throws an IllegalStateException naming
    // what was awaited.
    val until = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}
