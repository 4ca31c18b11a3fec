package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson keeps these defaults for keys missing from stored JSON.
 * allowedUrls and blockedUrls hold one pattern per line (see UrlPolicy.parse).
 */
data class PageContentSettings(
    @SerializedName("enableJavaScript") var enableJavaScript: Boolean = true,
    @SerializedName("overviewMode") var overviewMode: Boolean = true,
    @SerializedName("useWideViewport") var useWideViewport: Boolean = true,
    @SerializedName("pageZooming") var pageZooming: Boolean = false,
    @SerializedName("initialZoomLevel") var initialZoomLevel: Int = 0,
    @SerializedName("userAgent") var userAgent: UserAgentType = UserAgentType.DEFAULT,
    @SerializedName("customUserAgent") var customUserAgent: String = "",
    @SerializedName("desktopMode") var desktopMode: Boolean = false,
    @SerializedName("allowPopups") var allowPopups: Boolean = false,
    @SerializedName("allowDownloads") var allowDownloads: Boolean = false,
    @SerializedName("allowedUrls") var allowedUrls: String = "",
    @SerializedName("blockedUrls") var blockedUrls: String = "",
    @SerializedName("redirectBlockedToStart") var redirectBlockedToStart: Boolean = false,
    @SerializedName("clearCacheOnPageLoad") var clearCacheOnPageLoad: Boolean = false,
    @SerializedName("customErrorUrl") var customErrorUrl: String = "",
    @SerializedName("ignoreCertificateErrors") var ignoreCertificateErrors: Boolean = false,
    @SerializedName("preventUploads") var preventUploads: Boolean = true,
    @SerializedName("clearCache") var clearCache: Boolean = false,
    @SerializedName("clearWebStorage") var clearWebStorage: Boolean = false
)

/**
 * Configs store the lowercase names; changing one breaks previously saved values.
 */
enum class UserAgentType {
    @SerializedName("default") DEFAULT,
    @SerializedName("desktop") DESKTOP,
    @SerializedName("custom") CUSTOM
}
