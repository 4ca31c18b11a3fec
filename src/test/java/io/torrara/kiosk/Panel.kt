/*
 * Test client for the web panel's HTTP API. Panel starts a ConfigWebServer on a free loopback
 * port. Its call() sends requests that carry the session cookie, and wraps each result as an
 * Answer. raw() writes bytes straight to a socket for headers HttpURLConnection will not set.
 * signIn() sets the web password, logs in and keeps the returned session cookie for later calls.
 * close() stops the server.
 */
package io.torrara.kiosk

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

class Answer(val code: Int, val headers: Map<String?, List<String>>, val bytes: ByteArray) {
    val text: String get() = String(bytes)
    val json: JsonObject get() = JsonParser.parseString(text).asJsonObject
    /**
     * Matches header names case-insensitively and returns the first value. headerFields also holds
     * the status line under a null key, which never matches a name.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
}

/** A [ConfigWebServer] on a free loopback port, and the web panel's calls to it over HTTP. */
class Panel(context: Context) : AutoCloseable {
    /**
     * Port 0 lets the server pick a free port, read back as listeningPort.
     */
    val server = ConfigWebServer(0, context).apply { start() }
    var cookie: String? = null

    fun call(
        path: String, body: String? = null, type: String = "application/json",
        headers: Map<String, String> = emptyMap(), bytes: ByteArray? = body?.toByteArray(),
    ): Answer = (URL("http://127.0.0.1:${server.listeningPort}$path").openConnection() as HttpURLConnection).run {
        cookie?.let { setRequestProperty("Cookie", it) }
        headers.forEach { (k, v) -> setRequestProperty(k, v) }
        // bytes defaults to body's bytes, so a caller can pass raw bytes without a body. Writing
        // output turns the request into a POST.
        if (bytes != null) {
            doOutput = true
            setRequestProperty("Content-Type", type)
            outputStream.use { it.write(bytes) }
        }
        val stream = if (responseCode < 400) inputStream else errorStream
        // errorStream can be null, which gives an empty body.
        Answer(responseCode, headerFields, stream?.use { it.readBytes() } ?: ByteArray(0))
    }

    /** A request written by hand, for headers that HttpURLConnection will not send (Origin). */
    fun raw(request: String): String = Socket("127.0.0.1", server.listeningPort).use {
        it.getOutputStream().write(request.toByteArray())
        // readBytes returns only when the server closes the connection.
        String(it.getInputStream().readBytes())
    }

    fun login(user: String, password: String) =
        call("/api/login", """{"username":"$user","password":"$password"}""")

    /** Sets the web password and signs in with it, keeping the session cookie. */
    fun signIn(context: Context): Panel {
        ConfigManager.update(context) { it.admin.webPassword = "correct-horse" }
        // Keeps only the name=value part before the first ';'. Throws if the login sets no cookie.
        cookie = login("admin", "correct-horse").header("Set-Cookie")!!.substringBefore(';')
        return this
    }

    override fun close() = server.stop()
}
