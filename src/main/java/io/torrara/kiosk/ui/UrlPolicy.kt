package io.torrara.kiosk.ui

import android.net.Uri

/** The browser's allow and block lists: one pattern a line, `*` matching anything. */
object UrlPolicy {

    /** Each non-blank line as a case-insensitive pattern; `*.example.com` covers subdomains. */
    fun parse(text: String): List<Regex> =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
            Regex(line.split('*').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
        }

    /**
     * A pattern matches the whole URL, the URL without its scheme, or its host. Blocked wins;
     * an empty allow list allows everything else.
     */
    fun isAllowed(url: String, allowed: List<Regex>, blocked: List<Regex>): Boolean {
        val host = Uri.parse(url).host.orEmpty()
        val bare = url.substringAfter("://")
        val matches = { pattern: Regex -> pattern.matches(url) || pattern.matches(bare) || pattern.matches(host) }
        if (blocked.any(matches)) return false
        return allowed.isEmpty() || allowed.any(matches)
    }
}
