/*
 * Turns a page-load failure into the address of a bundled error page. `classify` picks a `Kind`
 * from the failed URL, the error description and the device's connectivity. `url` then turns that
 * `Kind` into query parameters, taking the palette from the saved theme and the text direction
 * from the device locale. If either lookup fails, the default is used.
 */
package io.torrara.kiosk.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.torrara.kiosk.ConfigManager
import java.net.URLEncoder
import java.util.Locale

/**
 * Builds `file:///android_asset/web/error.html?...` URLs with the right
 * kind, palette, direction and context.
 */
object ErrorPage {

    /**
     * `slug` is the exact value sent as the `kind` query parameter, so changing it changes what
     * the page receives.
     */
    enum class Kind(val slug: String) {
        /** The target is the local server (127.0.0.1 / localhost). */
        SERVER("server"),
        /** Device has no internet connectivity. */
        NETWORK("network"),
        /** Device is online but the target URL could not be reached. */
        UNREACHABLE("unreachable"),
        /** The target server closed, reset or sent an empty response. */
        REFUSED("refused"),
        /** No content URL is configured. */
        UNCONFIGURED("unconfigured"),
    }

    private const val BASE = "file:///android_asset/web/error.html"

    fun url(
        context: Context,
        kind: Kind,
        target: String = "",
        retrySeconds: Int = 0,
        compact: Boolean = false,
        detail: String = "",
    ): String {
        // A failed config load gives null here, so the theme falls back to "dark" and the palette
        // to "ink".
        val config = runCatching { ConfigManager.loadConfig(context) }.getOrNull()
        val themeMode = config?.display?.themeMode?.name?.lowercase(Locale.ROOT) ?: "dark"
        // Only the light theme maps to "paper"; every other theme mode, including the fallback,
        // gives "ink".
        val palette = if (themeMode == "light") "paper" else "ink"
        val direction = runCatching {
            val lang = context.resources.configuration.locales[0].language
            // Only the first locale is checked, by language code alone, so "ar-EG" counts as rtl;
            // any failure gives ltr.
            if (lang in setOf("fa", "ar", "he", "ur", "ps", "ku")) "rtl" else "ltr"
        }.getOrDefault("ltr")

        return buildString {
            append(BASE)
            append("?kind=").append(kind.slug)
            append("&palette=").append(palette)
            append("&dir=").append(direction)
            // Optional parameters are left out at their defaults, so a `retrySeconds` of 0 or less
            // adds no retry.
            if (compact) append("&compact=1")
            if (retrySeconds > 0) append("&retry=").append(retrySeconds)
            if (target.isNotBlank()) append("&url=").append(encode(target))
            if (detail.isNotBlank()) append("&detail=").append(encode(detail))
        }
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become '+'; if encoding fails, the parameter is
     * still written but its value is empty.
     */
    private fun encode(text: String): String {
        return runCatching {
            URLEncoder.encode(text, "UTF-8")
        }.getOrDefault("")
    }

    fun classify(context: Context, url: String, description: String?): Kind {
        // A null description counts as empty, and upper-casing makes the code matching
        // case-insensitive.
        val code = (description ?: "").uppercase(Locale.ROOT)
        val isLocal = url.startsWith("http://127.0.0.1") ||
            url.startsWith("http://localhost")

        return when {
            url.isBlank() -> Kind.UNCONFIGURED
            isLocal -> Kind.SERVER
            !hasNetwork(context) -> Kind.NETWORK
            code.contains("CONNECTION_CLOSED") || code.contains("EMPTY_RESPONSE") ||
                code.contains("CONNECTION_RESET") -> Kind.REFUSED
            else -> Kind.UNREACHABLE
        }
    }

    private fun hasNetwork(context: Context): Boolean {
        // If no connectivity service is available, the device is treated as online; if there is no
        // active network, it is treated as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
