package io.torrara.kiosk

import fi.iki.elonen.NanoHTTPD
import java.io.IOException

object RequestBody {
    /**
     * Appends "charset=utf-8" to the content-type header when it names no charset,
     * so that parseBody() decodes the body as UTF-8.
     */
    private fun forceUtf8(session: NanoHTTPD.IHTTPSession) {
        val headers = session.headers ?: return
        val ct = headers["content-type"] ?: return
        val lower = ct.lowercase()
        // Checked case-insensitively, so an existing charset in any letter case is kept and never
        // doubled.
        if (lower.contains("charset=")) return
        headers["content-type"] = "$ct; charset=utf-8"
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun parse(session: NanoHTTPD.IHTTPSession): Map<String, String> {
        val map = HashMap<String, String>()
        forceUtf8(session)
        session.parseBody(map)
        return map
    }

    /**
     * parseBody() stores a non-form POST body under "postData"; when that key is absent the result
     * is an empty string, never null.
     */
    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun text(session: NanoHTTPD.IHTTPSession): String =
        parse(session)["postData"] ?: ""
}
