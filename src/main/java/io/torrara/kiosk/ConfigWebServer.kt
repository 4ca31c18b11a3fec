/*
 * Runs the device's embedded HTTP server on NanoHTTPD and serves its configuration panel, its
 * static web assets and a JSON API. Each request enters serve, which hands it to route. route
 * answers public paths first, then applies a session-cookie gate and a same-origin check for
 * POSTs, and then dispatches the authenticated API. The handlers load the stored config through
 * ConfigManager, change it, save it and send in-app broadcasts so the rest of the app reacts.
 * Login sessions and per-client login failures live in two concurrent maps that the login, logout
 * and auth-check methods share for the server's lifetime.
 */
package io.torrara.kiosk

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display

import com.google.gson.Gson
import com.google.gson.JsonParser

import fi.iki.elonen.NanoHTTPD

import io.torrara.kiosk.media.MediaApi
import io.torrara.kiosk.media.MediaCache
import io.torrara.kiosk.media.storage.StorageApi
import io.torrara.kiosk.proof.ProofApi
import io.torrara.kiosk.schedule.ScheduleApi
import io.torrara.kiosk.ui.PowerSchedule
import io.torrara.kiosk.ui.ScreenContent
import io.torrara.kiosk.ui.ScreenContentResolver
import io.torrara.kiosk.ui.ScreenMirror

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.util.Calendar
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The port goes straight to NanoHTTPD. The context is used for reading assets, loading and saving
 * config, querying displays and packages, and sending every broadcast this server emits.
 */
class ConfigWebServer(
    port: Int,
    private val context: Context
) : NanoHTTPD(port) {
    
    private val TAG = "ConfigWebServer"
    /**
     * Placeholder that getConfig writes in place of stored secrets. updateConfig recognises the
     * same value coming back and keeps the stored secret, so both methods must keep using this one
     * constant.
     */
    private val REDACTED = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"

    /**
     * Maps a session token to the time of its last authenticated request, in epoch millis. A
     * concurrent map is used because requests can be handled at the same time, and the login,
     * logout and auth-check paths all read and write it.
     */
    private val sessions = ConcurrentHashMap<String, Long>()
    /**
     * 30 minutes, which is 1,800,000 ms. This matches the Max-Age=1800 set on the login cookie.
     */
    private val SESSION_TIMEOUT = 30 * 60 * 1000L

    // Brute-force protection. After ALLOWED failures from one client within WINDOW_MS,
    // logins are refused until the count ages out, with an escalating wait.
    private val failures = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * A client is locked out once it has this many failures inside WINDOW_MS. Each failure beyond
     * it doubles the wait, as traced in lockoutSeconds.
     */
    private val ALLOWED = 5
    /**
     * 15 minutes, or 900,000 ms. Failures older than this no longer count and are pruned in
     * recordFailure.
     */
    private val WINDOW_MS = 15 * 60 * 1000L

    // The discovery service. Optional: without it the server still runs, it just serves
    // an empty description.
    var discovery: DiscoveryService? = null

    // Mint a session for something inside the app, without the password.
    fun issueLocalSession(): String {
        // The token gets the same sliding 30-minute expiry as a password login, because
        // isAuthenticated treats every entry in sessions alike. To pass the gate, the caller must
        // present it as the session_token cookie.
        val token = UUID.randomUUID().toString()
        sessions[token] = System.currentTimeMillis()
        return token
    }

    /**
     * NanoHTTPD's entry point for every request. Any exception escaping route becomes a 500 with a
     * JSON error carrying the message, or the exception's class name when there is no message.
     */
    override fun serve(session: IHTTPSession): Response {
        return try {
            // Marks every successful response to close its connection. Responses built in the
            // catch branch below are not marked.
            route(session).apply { closeConnection(true) }
        } catch (e: Exception) {
            Log.e(TAG, "Unhandled error serving ${session.uri}", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                Gson().toJson(mapOf("error" to (e.message ?: e.javaClass.simpleName)))
            )
        }
    }

    /**
     * Order decides access. Every check above isAuthenticated is public, and everything after it
     * needs a live session cookie. A new route placed above the gate is reachable without login.
     */
    private fun route(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method
        
        // Both the root and /index.html return the inline login page. The dashboard itself lives
        // at /dashboard.html, behind the gate.
        if (uri == "/" || uri == "/index.html") {
            return serveLoginPage()
        }
        
        // Only a POST logs in. Any other method on /api/login falls through to the gate and, when
        // authenticated, to the 404 branch.
        if (uri == "/api/login" && method == Method.POST) {
            return handleLogin(session)
        }

        // Public, ahead of the auth gate.
        if (uri == "/description.xml") {
            // Empty when there is no discovery service.
            val body = discovery?.descriptionXml() ?: ""
            // Answered with an OK status even when the body is empty.
            return newFixedLengthResponse(Response.Status.OK, "text/xml", body)
        }

        // Public, before the auth gate: a client reads it before it can log in.
        if (uri == "/api/identity") {
            // Answers any method, since the path is matched without checking the method.
            return newFixedLengthResponse(Response.Status.OK, "application/json", identityJson())
        }

        // Public like /api/identity.
        if (uri == "/tokens.css") return serveAssetFile("web/tokens.css", "text/css")
        if (uri == "/base.css") return serveAssetFile("web/base.css", "text/css")
        if (uri == "/styles.css") return serveAssetFile("web/styles.css", "text/css")
        if (uri == "/icons.css") return serveAssetFile("web/icons.css", "text/css")

        // The in-app renderer, public like the token stylesheets.
        if (uri == "/renderer.html") return serveAssetFile("web/renderer.html", "text/html")

        // The setup page, public: it runs before a password exists.
        if (uri == "/setup.html") return serveAssetFile("web/setup.html", "text/html")

        // Public, like the setup page.
        if (uri == "/api/frameable") return checkFrameable(session)

        // The designer and its modules, public like the setup page.
        if (uri == "/designer.html") return serveAssetFile("web/designer.html", "text/html")

        // Script and style modules of the designer and the other pages are served from the same
        // assets folder. Each entry maps one fixed path to one asset file and its MIME type.
        if (uri == "/widgets.js") return serveAssetFile("web/widgets.js", "application/javascript")
        if (uri == "/widgets.css") return serveAssetFile("web/widgets.css", "text/css")
        if (uri == "/designer.js") return serveAssetFile("web/designer.js", "application/javascript")
        if (uri == "/designer-canvas.js") return serveAssetFile("web/designer-canvas.js", "application/javascript")
        if (uri == "/designer-inspector.js") return serveAssetFile("web/designer-inspector.js", "application/javascript")
        if (uri == "/designer.css") return serveAssetFile("web/designer.css", "text/css")

        // Screens page files. The HTML pages are public, but the API calls they make are answered
        // only after login.
        if (uri == "/screens.html") return serveAssetFile("web/screens.html", "text/html")
        if (uri == "/screens.js") return serveAssetFile("web/screens.js", "application/javascript")
        if (uri == "/screens.css") return serveAssetFile("web/screens.css", "text/css")

        // Schedule page files.
        if (uri == "/schedule.html") return serveAssetFile("web/schedule.html", "text/html")
        if (uri == "/schedule.js") return serveAssetFile("web/schedule.js", "application/javascript")
        if (uri == "/schedule.css") return serveAssetFile("web/schedule.css", "text/css")

        // Proof-of-play page and its report script.
        if (uri == "/proof.html") return serveAssetFile("web/proof.html", "text/html")
        if (uri == "/proof.js") return serveAssetFile("web/proof.js", "application/javascript")
        if (uri == "/proof-report.js") return serveAssetFile("web/proof-report.js", "application/javascript")

        // Shared page scripts.
        if (uri == "/script.js") return serveAssetFile("web/script.js", "application/javascript")
        if (uri == "/ground.js") return serveAssetFile("web/ground.js", "application/javascript")

        // Media library page files.
        if (uri == "/media.html") return serveAssetFile("web/media.html", "text/html")
        if (uri == "/media.js") return serveAssetFile("web/media.js", "application/javascript")
        if (uri == "/media.css") return serveAssetFile("web/media.css", "text/css")

        // File manager, connector and timeline page files.
        if (uri == "/files.css") return serveAssetFile("web/files.css", "text/css")
        if (uri == "/files.js") return serveAssetFile("web/files.js", "application/javascript")
        if (uri == "/files-ops.js") return serveAssetFile("web/files-ops.js", "application/javascript")
        if (uri == "/connectors.js") return serveAssetFile("web/connectors.js", "application/javascript")
        if (uri == "/timeline.js") return serveAssetFile("web/timeline.js", "application/javascript")
        if (uri == "/timeline.css") return serveAssetFile("web/timeline.css", "text/css")

        // Media files, served ahead of the auth gate.
        if (uri.startsWith("/media/cache/")) {
            // This prefix check must stay ahead of the /media/ check below, because that broader
            // prefix also matches cached paths and would send them to MediaApi.serve.
            return MediaApi.serveCached(context, session, uri.removePrefix("/media/cache/"))
        }
        if (uri.startsWith("/media/")) {
            // Everything after /media/ is passed to MediaApi.serve as the file reference.
            return MediaApi.serve(context, session, uri.removePrefix("/media/"))
        }

        // Public media endpoints used by the renderer. Their handling lives in MediaApi and
        // ScheduleApi.
        if (uri == "/api/media/stream") return MediaApi.stream(context, session)

        if (uri == "/api/playlist/resolve") return MediaApi.resolvePlaylist(context, session)
        if (uri == "/api/media/resolve") return MediaApi.resolveSources(context, session)

        if (uri == "/api/schedule/now") return ScheduleApi.now(context, session)
        // Proof events are accepted only by POST. Any other method on this path reaches the gate
        // and then the 404 branch.
        if (uri == "/api/proof/event" && method == Method.POST) {
            return ProofApi.ingest(context, session)
        }

        // Unauthenticated and read-only: the layout currently applied to the built-in
        // display, or to the named external display, as JSON.
        if (uri == "/api/render") return renderLayout(session)

        // Deployed web app sites, served outside the login gate.
        if (uri.startsWith("/apps/")) return MediaApi.serveSite(context, session, uri.removePrefix("/apps/"))

        // Served from the bundled assets.
        if (uri == "/qrcode.js") return serveAssetFile("web/qrcode.js", "application/javascript")

        // Calendar script, public like the other bundled scripts.
        if (uri == "/calendars.js") return serveAssetFile("web/calendars.js", "application/javascript")

        // Unauthed like the token stylesheets.
        if (uri == "/giraffe.png") return serveAssetFile("web/giraffe.png", "image/png")
        // Served unauthed like tokens.css.
        if (uri == "/brand.css") return serveAssetFile("web/brand.css", "text/css")
        // Browsers request this filename on their own; answer it rather than 404.
        if (uri == "/favicon.ico") return serveAssetFile("web/giraffe.png", "image/png")
        // The @font-face rules, unauthed like the other stylesheets.
        if (uri == "/fonts.css") return MediaApi.fontFaces(context)

        // Every route below this line needs a session token in sessions that is not older than
        // SESSION_TIMEOUT. A valid request also refreshes that token's timestamp.
        if (!isAuthenticated(session)) {
            return newFixedLengthResponse(
                Response.Status.UNAUTHORIZED,
                "application/json",
                "{\"error\": \"Unauthorized\"}"
            )
        }

        // Cross-origin check, for POSTs only: an Origin header, when sent, must name this
        // device, localhost or 127.0.0.1.
        if (method == Method.POST) {
            // NanoHTTPD exposes header names in lower case, so "origin" matches the Origin header.
            val origin = session.headers["origin"]
            // A POST without an Origin header passes. One with an unparseable or foreign Origin
            // gets a 403 before any handler runs.
            if (origin != null && !isOwnOrigin(origin)) {
                return newFixedLengthResponse(
                    Response.Status.FORBIDDEN,
                    "application/json",
                    "{\"error\": \"Cross-origin request refused\"}"
                )
            }
        }
        
        // Each branch matches both path and method. A known path with the wrong method, or an
        // unknown path, gets the plain-text 404 from the else branch.
        return when {
            uri == "/dashboard.html" -> serveDashboard()
            // Test page, served to authenticated sessions only.
            uri == "/tests.html" -> serveAssetFile("web/tests.html", "text/html")
            uri == "/api/config" && method == Method.GET -> getConfig()
            uri == "/api/config" && method == Method.POST -> updateConfig(session)
            // The schema is built from the current stored config on every request.
            uri == "/api/settings/schema" && method == Method.GET -> newFixedLengthResponse(
                Response.Status.OK, "application/json",
                SettingsSchema.schemaJson(context, ConfigManager.loadConfig(context))
            )
            // Partial settings update through SettingsSchema, unlike /api/config, which replaces
            // the whole config.
            uri == "/api/settings" && method == Method.POST -> applySettings(session)
            // Saves a draft and records a new version when needed. See saveLayout for the revision
            // rules.
            uri == "/api/layout" && method == Method.POST -> saveLayout(session)
            // The draft workflow: publishing makes an already-saved version live.
            uri == "/api/layout/publish" && method == Method.POST -> publishLayout(session)
            uri == "/api/layout/revert" && method == Method.POST -> revertLayout(session)
            uri == "/api/layout/delete" && method == Method.POST -> deleteLayout(session)
            // Lists configured screens with their sizes and assigned layouts.
            uri == "/api/screens" && method == Method.GET -> listScreens()
            // Answers any method. Query parameters screen, w and q choose the display, width and
            // JPEG quality.
            uri == "/api/screen.jpg" -> captureScreen(session)
            uri == "/api/screens/assign" && method == Method.POST -> assignLayout(session)
            // Device report. It can include discovery details when the discovery service is set.
            uri == "/api/status" -> newFixedLengthResponse(
                Response.Status.OK, "application/json",
                DeviceReport.json(context, discovery)
            )
            // Power and page actions. Each one sends a broadcast, and wake first checks the power
            // settings.
            uri == "/api/reload" && method == Method.POST -> reloadPage()
            uri == "/api/sleep" && method == Method.POST -> sleepDevice()
            uri == "/api/wake" && method == Method.POST -> wakeDevice()
            uri == "/api/brightness" && method == Method.POST -> setBrightness(session)
            uri == "/api/permissions/request" && method == Method.POST -> requestPermissions()
            uri == "/api/apps" && method == Method.GET -> getInstalledApps()
            uri == "/api/apps/launch" && method == Method.POST -> launchApp(session)

            // Logout sits behind the gate, so a request with an expired or unknown token gets 401
            // instead.
            uri == "/api/logout" && method == Method.POST -> handleLogout(session)

            // Media assets
            uri == "/api/media" && method == Method.GET -> MediaApi.list(context)
            // Media library mutations and cache control, all delegated to MediaApi with the
            // request session.
            uri == "/api/media/upload" && method == Method.POST -> MediaApi.upload(context, session)
            uri == "/api/media/update" && method == Method.POST -> MediaApi.update(context, session)
            uri == "/api/media/delete" && method == Method.POST -> MediaApi.delete(context, session)
            uri == "/api/media/reindex" && method == Method.POST -> MediaApi.reindex(context)
            uri == "/api/media/cache" && method == Method.GET -> MediaApi.cacheState(context, session)
            uri == "/api/media/cache" && method == Method.POST -> MediaApi.cacheRequest(context, session)
            uri == "/api/media/cache/clear" && method == Method.POST -> MediaApi.cacheClear(context)

            // Storage connectors and transfers.
            // Browse is GET (it lists); mutations are POST, matching the rest of this API.
            uri == "/api/storage" && method == Method.GET -> MediaApi.listConnectors(context)
            // Connector create, update, remove and test go through MediaApi, while the
            // file-manager operations below go through StorageApi.
            uri == "/api/storage/save" && method == Method.POST -> MediaApi.saveConnector(context, session)
            uri == "/api/storage/delete" && method == Method.POST -> MediaApi.deleteConnector(context, session)
            uri == "/api/storage/test" && method == Method.POST -> MediaApi.testConnector(context, session)
            uri == "/api/storage/browse" && method == Method.GET -> MediaApi.browse(context, session)
            uri == "/api/storage/folder" && method == Method.GET -> MediaApi.folder(context, session)
            // The file manager.
            uri == "/api/storage/mkdir" && method == Method.POST -> StorageApi.mkdir(context, session)
            // The path /api/storage/remove maps to StorageApi.delete. The name /api/storage/delete
            // is already taken by connector removal above.
            uri == "/api/storage/rename" && method == Method.POST -> StorageApi.rename(context, session)
            uri == "/api/storage/remove" && method == Method.POST -> StorageApi.delete(context, session)
            uri == "/api/storage/upload" && method == Method.POST -> StorageApi.upload(context, session)
            uri == "/api/storage/download" && method == Method.GET -> StorageApi.download(context, session)
            // One path, split by method: POST starts a transfer and GET lists the jobs.
            uri == "/api/transfers" && method == Method.POST -> StorageApi.transfer(context, session)
            uri == "/api/transfers" && method == Method.GET -> StorageApi.jobs(context, session)
            uri == "/api/transfers/cancel" && method == Method.POST -> StorageApi.cancel(context, session)
            // Clearing jobs takes no request data.
            uri == "/api/transfers/clear" && method == Method.POST -> StorageApi.clearJobs()

            // Schedule and proof of play.
            uri == "/api/schedule" && method == Method.GET -> ScheduleApi.list(context, session)
            // Schedule slot edits and proof-of-play reporting. Only the proof event ingest above
            // is public.
            uri == "/api/schedule/slot" && method == Method.POST -> ScheduleApi.save(context, session)
            uri == "/api/schedule/slot/delete" && method == Method.POST -> ScheduleApi.delete(context, session)
            uri == "/api/schedule/copy" && method == Method.POST -> ScheduleApi.copy(context, session)
            uri == "/api/proof" && method == Method.GET -> ProofApi.report(context, session)
            uri == "/api/proof/export" && method == Method.GET -> ProofApi.export(context, session)
            uri == "/api/proof/compact" && method == Method.POST -> ProofApi.compact(context)

            // Web app sites, served under /apps/.
            uri == "/api/sites" && method == Method.GET -> MediaApi.listSites(context)
            // Site management. The deployed sites themselves are served publicly under /apps/.
            uri == "/api/sites/upload" && method == Method.POST -> MediaApi.uploadSite(context, session)
            uri == "/api/sites/deploy" && method == Method.POST -> MediaApi.deploySite(context, session)
            uri == "/api/sites/update" && method == Method.POST -> MediaApi.updateSite(context, session)
            uri == "/api/sites/delete" && method == Method.POST -> MediaApi.deleteSite(context, session)

            // Playlists
            uri == "/api/playlists" && method == Method.GET -> MediaApi.listPlaylists(context)
            // Reading uses /api/playlists (plural), while saving uses /api/playlist (singular).
            uri == "/api/playlist" && method == Method.POST -> MediaApi.savePlaylist(context, session)
            uri == "/api/playlist/delete" && method == Method.POST -> MediaApi.deletePlaylist(context, session)

            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Not Found"
            )
        }
    }
    
    /**
     * Who this device is, served without login so a client can identify it before it
     * has any credential.
     */
    private fun identityJson(): String {
        // Config and device status are read fresh on every request. deviceId is empty while
        // discovery is null, and themeMode is the enum name in lower case.
        val config = ConfigManager.loadConfig(context)
        val status = DeviceController.getDeviceStatus(context)
        return Gson().toJson(
            mapOf(
                "product" to "TorraRa",
                "deviceId" to (discovery?.deviceId ?: ""),
                "deviceName" to config.admin.deviceName,
                "kioskTitle" to config.general.kioskTitle,
                "themeMode" to config.display.themeMode.name.lowercase(),
                "ipAddress" to status.ipAddress,
                "configUrl" to "http://${status.ipAddress}:8080/",
                "androidRelease" to Build.VERSION.RELEASE,
                "model" to "${Build.MANUFACTURER} ${Build.MODEL}"
            )
        )
    }

    /**
     * A JPEG of a display. Not every screen can be captured, so refusing is normal and is
     * answered with 503 and a reason.
     */
    private fun captureScreen(session: IHTTPSession): Response {
        // An empty screen key means the built-in display, matching the key listScreens gives it.
        val key = session.parms["screen"] ?: ""
        // The width is clamped to 120..1920, and a missing or non-numeric value gives 640. For
        // example, w=4000 becomes 1920 and w=abc becomes 640.
        val width = session.parms["w"]?.toIntOrNull()?.coerceIn(120, 1920) ?: 640
        // The quality is clamped to 10..95 with a default of 70. For example, q=5 becomes 10.
        val quality = session.parms["q"]?.toIntOrNull()?.coerceIn(10, 95) ?: 70

        // ScreenMirror returns the JPEG bytes, or null together with a text reason.
        val (jpeg, reason) = ScreenMirror.captureOrReason(key, width, quality)
        // A blank reason is replaced with a generic message. renderable is true for the built-in
        // display, and for an external one only when knownLayoutFor finds a non-blank layout id.
        if (jpeg == null) {
            return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE, "application/json",
                Gson().toJson(mapOf(
                    "error" to reason.ifBlank { "That screen cannot be captured right now" },
                    // Whether the screen has a layout at all, so the caller can tell an
                    // unassigned screen from one that failed to capture.
                    "renderable" to (key.isEmpty() || knownLayoutFor(key) != null)
                ))
            )
        }
        // The byte array's length is given as the fixed content length. no-store makes a browser
        // fetch a fresh frame on every poll.
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", jpeg.inputStream(), jpeg.size.toLong())
            .also { it.addHeader("Cache-Control", "no-store") }
    }

    /** The layout id a configured screen is showing, or null when it has none. */
    private fun knownLayoutFor(screenKey: String): String? {
        // A blank layout id counts as none, so both "" and a missing external entry yield null.
        val config = ConfigManager.loadConfig(context)
        // An empty key reads primaryLayoutId. Any other key is looked up among the configured
        // external displays by displayKey.
        return (if (screenKey.isEmpty()) config.display.primaryLayoutId
        else config.display.externalDisplays.firstOrNull { it.displayKey == screenKey }?.layoutId)
            ?.takeIf { it.isNotBlank() }
    }

    /** Every display this tablet can put a layout on, with its layout. */
    private fun listScreens(): Response {
        // The screen list comes from config, so it includes configured displays that are
        // unplugged. Hardware is consulted only for sizes and for the connected flag.
        val config = ConfigManager.loadConfig(context)
        // Attached presentation displays are keyed by their name, or display-<id> when unnamed, so
        // they can be matched against each configured displayKey. associateBy keeps the last
        // display when two share a name.
        val manager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Presentation displays only, without the built-in one.
        val external = manager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .filter { it.displayId != Display.DEFAULT_DISPLAY }
            .associateBy { display -> display.name ?: "display-${display.displayId}" }
        // The built-in display, always listed first.
        val main = manager.getDisplay(Display.DEFAULT_DISPLAY)

        // Each screen is a map, so Gson writes it as a JSON object with exactly these keys.
        val screens = mutableListOf<Map<String, Any?>>(
            buildMap {
                // The physical size, then that size divided by density. For example, 1920x1080 at
                // density 2.0 gives a CSS size of 960x540.
                val (w, h) = sizeOf(main)
                val (cw, ch) = cssSizeOf(main, Pair(w, h))
                // The empty key is the identifier every other method uses for the built-in
                // display.
                put("key", "")
                put("label", "Built-in display")
                put("primary", true)
                put("connected", true)
                // width/height in physical pixels, cssWidth/cssHeight divided by the density.
                put("width", w)
                put("height", h)
                put("cssWidth", cw)
                put("cssHeight", ch)
                // The layout id as stored, which may be blank.
                put("layoutId", config.display.primaryLayoutId)
            }
        )
        // One entry per configured external display, in config order, whether or not it is
        // attached.
        config.display.externalDisplays.forEach { ext ->
            val display = external[ext.displayKey]
            // An unplugged display is null here, so sizeOf returns 0x0 and cssSizeOf gives 0x0 as
            // well.
            val (w, h) = sizeOf(display)
            screens += buildMap<String, Any?> {
                val (cw, ch) = cssSizeOf(display, Pair(w, h))
                put("key", ext.displayKey)
                // A blank label falls back to the display key.
                put("label", ext.label.ifBlank { ext.displayKey })
                put("primary", false)
                // connected is true only when a presentation display with this name or fallback
                // key is attached right now.
                put("connected", display != null)
                put("width", w.takeIf { it > 0 } ?: 0)
                put("height", h.takeIf { it > 0 } ?: 0)
                put("cssWidth", cw)
                put("cssHeight", ch)
                put("layoutId", ext.layoutId)
            }
        }
        // The full layouts list is sent alongside the screens so the page can name and choose
        // layouts without another request.
        return newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("screens" to screens, "layouts" to config.display.layouts))
        )
    }

    /** Physical pixels, 0 for a display that is absent. */
    private fun sizeOf(display: Display?): Pair<Int, Int> {
        // A fresh Point is 0,0, so a null display leaves both values at 0.
        val point = Point()
        @Suppress("DEPRECATION")
        display?.getRealSize(point)
        // Any non-positive dimension is reported as 0.
        return Pair(point.x.takeIf { it > 0 } ?: 0, point.y.takeIf { it > 0 } ?: 0)
    }

    /** CSS pixels: the physical size divided by the density, which falls back to 1. */
    private fun cssSizeOf(display: Display?, realSize: Pair<Int, Int>): Pair<Int, Int> {
        // A null display leaves the metrics untouched.
        @Suppress("DEPRECATION")
        val metrics = DisplayMetrics().also { display?.getRealMetrics(it) }
        // A density of 0 or less is treated as 1 to avoid dividing by zero. For example, a width
        // of 1366 at density 1.5 gives 910 after truncation.
        val density = metrics.density.takeIf { it > 0 } ?: 1f
        return Pair((realSize.first / density).toInt(), (realSize.second / density).toInt())
    }

    /** A blank screenKey means the built-in display. */
    private data class AssignPayload(val screenKey: String = "", val layoutId: String = "")

    /**
     * Assigns or clears one screen's layout, then saves and broadcasts CONFIG_CHANGED. An empty
     * layoutId leaves that screen with none, since knownLayoutFor reads blank as none.
     */
    private fun assignLayout(session: IHTTPSession): Response {
        return try {
            // The JSON request body is read from the parsed body's postData entry, the same as in
            // the other POST handlers.
            val files = RequestBody.parse(session)
            // A null result, as Gson gives for an empty body, is answered with 400 "Malformed
            // request".
            val payload = Gson().fromJson(files["postData"], AssignPayload::class.java)
                ?: return badRequest("Malformed request")
            val config = ConfigManager.loadConfig(context)
            // A blank or whitespace-only screenKey targets the built-in display.
            if (payload.screenKey.isBlank()) {
                config.display.primaryLayoutId = payload.layoutId
            } else {
                val ext = config.display.externalDisplays.firstOrNull { it.displayKey == payload.screenKey }
                    ?: return badRequest("No such screen")
                ext.layoutId = payload.layoutId
            }
            // The config is saved before the broadcast, so receivers that reload the config see
            // the change.
            ConfigManager.saveConfig(context, config)
            // setPackage limits delivery to receivers in this app.
            context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
        } catch (e: Exception) {
            // Any parse or save failure becomes a 400 carrying the exception message.
            badRequest(e.message ?: "Failed")
        }
    }

    /**
     * An empty id matches no layout id except a blank one.
     */
    private data class DeletePayload(val id: String = "")

    /**
     * Removes the layout and clears every assignment that points to it, so no screen keeps a
     * reference to a missing layout. An unknown id removes nothing and still answers success.
     */
    private fun deleteLayout(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            val payload = Gson().fromJson(files["postData"], DeletePayload::class.java)
                ?: return badRequest("Malformed request")
            val config = ConfigManager.loadConfig(context)
            config.display.layouts.removeAll { it.id == payload.id }
            // The built-in display is detached when it showed this layout.
            if (config.display.primaryLayoutId == payload.id) config.display.primaryLayoutId = ""
            // External displays showing the deleted layout are left with no layout.
            config.display.externalDisplays.forEach {
                if (it.layoutId == payload.id) it.layoutId = ""
            }
            ConfigManager.saveConfig(context, config)
            context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
        } catch (e: Exception) {
            badRequest(e.message ?: "Failed")
        }
    }

    /**
     * Answers 400 with success false and the given error text.
     */
    private fun badRequest(error: String): Response = newFixedLengthResponse(
        Response.Status.BAD_REQUEST, "application/json", Gson().toJson(mapOf("success" to false, "error" to error))
    )

    /**
     * The remote sources a revision will draw from — widget sources, and every enabled
     * item of any playlist it names.
     */
    private fun mediaSourcesIn(revision: LayoutRevision): List<String> {
        val config = ConfigManager.loadConfig(context)
        val out = mutableListOf<String>()
        // Hidden widgets add nothing, even when their settings hold URLs.
        revision.widgets.filter { it.visible }.forEach { widget ->
            widget.settings.forEach { (key, value) ->
                if (key == "playlistId" && value.isNotBlank()) {
                    // An unknown playlist id contributes nothing, because the missing playlist
                    // becomes an empty item list.
                    config.display.playlists.firstOrNull { it.id == value }
                        ?.items.orEmpty().filter { it.enabled }
                        .forEach { out += it.source }
                } else {
                    value.lineSequence().map { it.trim() }
                        .filter { it.startsWith("http://") || it.startsWith("https://") || it.startsWith("connector:") }
                        .forEach { out += it }
                }
            }
        }
        // distinct keeps the first occurrence of each source and preserves order.
        return out.distinct()
    }

    /** Read a publish/revert payload; null when the body cannot be read. */
    private fun readPayload(session: IHTTPSession): RevisionPayload? = try {
        // Any failure while reading or parsing yields null, and so does an empty body. Callers
        // turn null into "Malformed request".
        val files = RequestBody.parse(session)
        Gson().fromJson(files["postData"], RevisionPayload::class.java)
    } catch (_: Throwable) { null }

    /**
     * A revision of 0 means none was named. publishLayout then uses the layout's current revision,
     * while revertLayout matches only a stored revision 0.
     */
    private data class RevisionPayload(val id: String = "", val revision: Int = 0)

    /**
     * Put a saved version on the screens. A version with no visible widgets is refused,
     * with the reason.
     */
    private fun publishLayout(session: IHTTPSession): Response {
        /**
         * Refusals here are answered by jsonError with status 200 and success false, not with 4xx
         * statuses.
         */
        val payload = readPayload(session) ?: return jsonError("Malformed request")
        val config = ConfigManager.loadConfig(context)
        val layout = config.display.layouts.firstOrNull { it.id == payload.id }
            ?: return jsonError("No layout with that id")
        /**
         * A missing, zero or negative revision selects layout.revision. For example, a payload of
         * {"id":"x"} publishes the layout's current version.
         */
        val revno = payload.revision.takeIf { it > 0 } ?: layout.revision
        /**
         * Only versions stored in revisions can be published.
         */
        val target = layout.revisions.firstOrNull { it.revision == revno }
            ?: return jsonError("Version $revno has not been saved")
        /**
         * A version whose widgets are all hidden, or that has no widgets, is refused.
         */
        if (target.widgets.none { it.visible }) {
            return jsonError("Version $revno has no visible widgets")
        }
        /**
         * Publishing the version already live is refused, so no save or broadcast happens for it.
         */
        if (layout.publishedRevision == revno) {
            return jsonError("Version $revno is already the one on the screens")
        }

        /**
         * Only publishedRevision changes here. The draft and the revision history stay as they
         * are.
         */
        layout.publishedRevision = revno
        ConfigManager.saveConfig(context, config)
        /**
         * Receivers are told after the save, so they read the new publishedRevision.
         */
        context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
        // Cache exactly what was published, which might not be the newest saved revision.
        MediaCache.warm(context, mediaSourcesIn(target))
        // Which screens show this layout.
        val screens = buildList {
            // The names of the screens showing this layout are returned to the caller. The
            // built-in display gets a fixed name, and external ones use their stored label.
            if (config.display.primaryLayoutId == layout.id) add("the built-in screen")
            config.display.externalDisplays.filter { it.layoutId == layout.id }.forEach { add(it.label) }
        }
        /**
         * The response carries the revision that is now live.
         */
        return newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("success" to true, "publishedRevision" to revno, "screens" to screens))
        )
    }

    /** Open a past version for editing. Still a draft afterwards; publish is its own gesture. */
    private fun revertLayout(session: IHTTPSession): Response {
        // Makes a stored version the working draft through adoptDraft. It does not change
        // publishedRevision and sends no broadcast.
        val payload = readPayload(session) ?: return jsonError("Malformed request")
        val config = ConfigManager.loadConfig(context)
        val layout = config.display.layouts.firstOrNull { it.id == payload.id }
            ?: return jsonError("No layout with that id")
        // The payload's revision must match a stored version exactly. There is no fallback to the
        // current one here.
        val target = layout.revisions.firstOrNull { it.revision == payload.revision }
            ?: return jsonError("Version ${payload.revision} has not been saved")

        // The config is saved only after adoptDraft has changed the layout.
        layout.adoptDraft(target)
        ConfigManager.saveConfig(context, config)
        return newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("success" to true, "revision" to layout.revision))
        )
    }

    /** A failure answered with 200, for the caller to read from the body. */
    private fun jsonError(message: String): Response =
        newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(mapOf("success" to false, "error" to message)))

    /** The layout being saved, and optionally the screens it should be attached to. */
    private data class LayoutPayload(val layout: ScreenLayout? = null, val attachTo: List<String>? = null)

    /**
     * Stores a layout draft. The server keeps the revision history and publishedRevision from its
     * own stored copy and records a new version only when the draft differs from its base. It can
     * also reassign which screens show the layout.
     */
    private fun saveLayout(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            val body = files["postData"]
            // A request with no body is answered with 400 before any parsing.
            if (body == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                    "{\"success\": false, \"error\": \"No data\"}")
            }
            // Gson returns null for an empty or JSON-null body, and a body without a layout field
            // leaves layout null. Both cases get a 400.
            val payload = Gson().fromJson(body, LayoutPayload::class.java)
            val incoming = payload?.layout
            if (incoming == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                    "{\"success\": false, \"error\": \"Malformed layout\"}")
            }
            // A layout that fails validation is refused, not stored.
            incoming.validate()?.let { reason ->
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                    Gson().toJson(mapOf("success" to false, "error" to reason)))
            }
            // The config is loaded only after validation, so a refused layout touches nothing.
            val config = ConfigManager.loadConfig(context)
            // A single timestamp is used for the generated id, savedAt and the snapshot.
            val now = System.currentTimeMillis()
            // A blank id becomes "layout-" followed by the current epoch millis.
            if (incoming.id.isBlank()) incoming.id = "layout-$now"

            // -1 means the layout is new. Otherwise it is the position that will be overwritten
            // below.
            val existing = config.display.layouts.indexOfFirst { it.id == incoming.id }
            // Adopt whatever the client sent, but always revision from authority.
            val created: Boolean
            // For a known id, the history, the published pointer and the current revision come
            // from the stored copy, whatever the client sent.
            if (existing >= 0) {
                val stored = config.display.layouts[existing]
                // Any tampered revision counter or smuggled snapshot is discarded — the
                // server's history is the source of truth.
                incoming.revisions = stored.revisions
                // A save never changes which version is live. Only publishLayout does that.
                incoming.publishedRevision = stored.publishedRevision
                // This line sets the version the draft was edited from, which is read below as
                // parent.
                incoming.revision = stored.revision        // what the client was editing, before the shift

                // No new version is recorded when the draft matches its base. The incoming layout
                // still replaces the stored one, and created is false.
                if (incoming.draftDiffersFromBase()) {
                    // head is the highest stored revision number, or 0 when the history is empty.
                    val head = incoming.revisions.maxOfOrNull { it.revision } ?: 0
                    // The revision the client was editing from, taken from the stored layout.
                    val parent = incoming.revision          // the version we were editing FROM
                    // For example, with revisions 1 to 4 stored and the client editing from 2,
                    // head is 4 and the new revision is 5.
                    incoming.revision = head + 1
                    incoming.savedAt = now

                    // The snapshot is taken after revision and savedAt are set, so it carries the
                    // new number and time.
                    val snap = incoming.snapshot(now)
                    // basedOn records the version this draft was edited from, when that is
                    // not simply the newest one.
                    val claimed = parent.takeIf { it != 0 && it != head }
                    // In the example above, basedOn is 2. When the edit started from head 4, or
                    // parent is 0, basedOn stays unset.
                    if (claimed != null) snap.basedOn = claimed
                    // Snapshots are kept newest first, at index 0.
                    incoming.revisions.add(0, snap)
                    // The oldest revisions go first, but never the published one.
                    while (incoming.revisions.size > ScreenLayout.MAX_REVISIONS) {
                        // Because the list is newest first, indexOfLast finds the oldest entry
                        // that is not the published revision. That keeps the live version while
                        // trimming down to MAX_REVISIONS.
                        incoming.revisions.removeAt(incoming.revisions.indexOfLast { it.revision != incoming.publishedRevision })
                    }
                    // created is true only when a new version was recorded.
                    created = true
                } else {
                    // Unchanged draft: the layout is stored again but without a new version.
                    created = false
                }
                // The incoming object replaces the stored one, carrying the history copied above.
                config.display.layouts[existing] = incoming
            } else {
                // A new layout starts at revision 1 with one snapshot, which is always recorded,
                // so created is true.
                incoming.revision = 1
                incoming.savedAt = now
                incoming.revisions.add(0, incoming.snapshot(now))
                // New layouts are appended to the end of the list.
                config.display.layouts.add(incoming)
                created = true
            }

            // attachTo: null leaves attachments alone; a list sets exactly which screens
            // show this layout ("" is the built-in one).
            payload.attachTo?.let { keys ->
                if (keys.contains("")) config.display.primaryLayoutId = incoming.id
                else if (config.display.primaryLayoutId == incoming.id) config.display.primaryLayoutId = ""
                // Each external display is set to this layout when its key is listed. Otherwise it
                // is cleared only if it showed this layout. For example, attachTo ["", "hdmi"]
                // attaches the built-in display and hdmi, and an empty list detaches the layout
                // everywhere.
                config.display.externalDisplays.forEach {
                    when {
                        // Listed displays take this layout, replacing whatever they showed before.
                        keys.contains(it.displayKey) -> it.layoutId = incoming.id
                        // Unlisted displays that showed this layout are left with none. Other
                        // unlisted displays keep their layout.
                        it.layoutId == incoming.id -> it.layoutId = ""
                    }
                }
            }
            // A single save covers both the layout change and the attachment change.
            ConfigManager.saveConfig(context, config)
            // Receivers are limited to this app and reload only after the save.
            context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            // The response returns the final id, which may be newly generated, along with the
            // revision, created and publishedRevision.
            newFixedLengthResponse(
                Response.Status.OK, "application/json",
                Gson().toJson(mapOf("success" to true, "id" to incoming.id,
                    "revision" to incoming.revision, "created" to created,
                    "publishedRevision" to incoming.publishedRevision))
            )
        } catch (e: Exception) {
            // Any exception during the save is answered with 500 and its message.
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                "{\"success\": false, \"error\": \"${e.message}\"}")
        }
    }

    /**
     * Applies a partial settings payload through SettingsSchema.applyJson against the current
     * config. A null result is answered with 400.
     */
    private fun applySettings(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            val body = files["postData"]
            if (body == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                    "{\"success\": false, \"error\": \"No data\"}")
            }
            // applyJson returns the updated config, or null when nothing in the body matched a
            // setting.
            val updated = SettingsSchema.applyJson(
                context, ConfigManager.loadConfig(context), body,
            ) ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                "{\"success\": false, \"error\": \"No applicable settings in that payload\"}")
            // The broadcast goes out only after applyJson returned a config. It is limited to this
            // app's package.
            context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED").setPackage(context.packageName))
            // The response carries the resulting theme mode in lower case, so the page can restyle
            // itself without reloading.
            newFixedLengthResponse(
                Response.Status.OK, "application/json",
                "{\"success\": true, \"themeMode\": \"${updated.display.themeMode.name.lowercase()}\"}"
            )
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                "{\"success\": false, \"error\": \"${e.message}\"}")
        }
    }

    private fun isOwnOrigin(origin: String): Boolean {
        val host = runCatching { URL(origin).host }.getOrNull() ?: return false
        if (host == "127.0.0.1" || host == "localhost") return true
        // The device's current IP is read on every check, so an address change takes effect at
        // once.
        return host == DeviceController.getDeviceStatus(context).ipAddress
    }
    
    /**
     * Sliding expiry: each accepted request resets its token's 30-minute clock. For example, a
     * token last used 31 minutes ago is removed and refused, while one used 29 minutes ago is
     * accepted and refreshed.
     */
    private fun isAuthenticated(session: IHTTPSession): Boolean {
        val sessionToken = parseCookies(session.headers)["session_token"] ?: return false
        // A token that is unknown, or was removed by logout or by a sweep, fails here.
        val lastActivity = sessions[sessionToken] ?: return false
        if (System.currentTimeMillis() - lastActivity > SESSION_TIMEOUT) {
            sessions.remove(sessionToken)
            return false
        }
        // The timestamp is refreshed before the sweep, so the current token always survives it.
        sessions[sessionToken] = System.currentTimeMillis()
        // Every authenticated request sweeps all expired tokens. This is the only place idle
        // sessions are cleaned up, since no timer exists.
        val cutoff = System.currentTimeMillis() - SESSION_TIMEOUT
        sessions.entries.removeAll { it.value < cutoff }
        return true
    }

    /** Seconds this client must wait before another attempt is accepted. */
    private fun lockoutSeconds(address: String): Int {
        // Counts the failures inside the window. Worked values: 5 failures give level 0 and 60 s,
        // 7 give level 2 and 240 s, and 9 or more cap at level 4, where 960 s is clamped to 900 s.
        // The wait runs from the latest failure, so 240 s with the last failure 100 s ago leaves
        // 140 s.
        val now = System.currentTimeMillis()
        val list = failures[address] ?: return 0
        // The list is a synchronized list, so iterating it needs the list's own lock. Without it,
        // a concurrent recordFailure could change the list mid-filter.
        val recent = synchronized(list) {
            list.filter { now - it < WINDOW_MS }
        }
        // Fewer than ALLOWED recent failures means no wait.
        if (recent.size < ALLOWED) return 0

        // 1, 2, 4, 8, then 15 minutes, counted from the latest failure.
        val level = (recent.size - ALLOWED).coerceAtMost(4)
        val wait = (60 * (1 shl level)).coerceAtMost(15 * 60).toLong()
        // Failures are appended in time order, so last is the most recent.
        val elapsed = (now - recent.last()) / 1000
        // Once the wait has passed the result is 0, even while the failures are still inside the
        // window.
        return (wait - elapsed).toInt().coerceAtLeast(0)
    }

    /**
     * Stores one failure time for the address, drops entries older than the window, and caps each
     * list at 50. The cap does not change lockouts, whose level is already capped at 4.
     */
    private fun recordFailure(address: String) {
        val now = System.currentTimeMillis()
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent failures from one
        // address end up in the same list.
        val list = failures.getOrPut(address) { Collections.synchronizedList(mutableListOf()) }
        synchronized(list) {
            list.add(now)
            // Pruning happens under the list lock, together with the add.
            list.removeAll { now - it > WINDOW_MS }
            // Bounded: a flood from one address must not be a memory problem.
            while (list.size > 50) list.removeAt(0)
        }
        // Past 200 tracked addresses, entries with no failure inside the window are dropped. An
        // address still locked out keeps its entry.
        if (failures.size > 200) failures.entries.removeAll { e -> synchronized(e.value) { e.value.none { now - it < WINDOW_MS } } }
    }
    
    /**
     * Splits the Cookie header on ";" and each pair on the first "=". For example, "a=1;
     * session_token=x=y" gives session_token "x=y". Pairs without "=" are skipped, and a repeated
     * name keeps its last value.
     */
    private fun parseCookies(headers: Map<String, String>): Map<String, String> {
        val cookies = mutableMapOf<String, String>()
        headers["cookie"]?.split(";")?.forEach { cookie ->
            val parts = cookie.trim().split("=", limit = 2)
            if (parts.size == 2) cookies[parts[0]] = parts[1]
        }
        return cookies
    }
    
    /**
     * The lockout is checked before the body is read, so a locked-out client's password is never
     * compared. A client with no remote address shares the "unknown" bucket with every other such
     * client.
     */
    private fun handleLogin(session: IHTTPSession): Response {
        val client = session.remoteIpAddress ?: "unknown"
        val wait = lockoutSeconds(client)
        if (wait > 0) {
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN, "application/json",
                Gson().toJson(mapOf("success" to false, "error" to "Too many attempts. Try again in $wait seconds.", "retryAfter" to wait))
            ).apply { addHeader("Retry-After", wait.toString()) }
        }
        return try {
            val requestBody = RequestBody.parse(session)

            // A missing body, non-object JSON or a missing field throws. That becomes a 500 and is
            // not recorded as a failure.
            val json = JsonParser.parseString(requestBody["postData"]).asJsonObject
            val username = json.get("username").asString
            val password = json.get("password").asString

            val config = ConfigManager.loadConfig(context)
            // Login needs an exact username match and a non-blank stored password, so a blank
            // stored password refuses every login. The passwords are compared as UTF-8 bytes with
            // MessageDigest.isEqual.
            if (username == config.admin.webUsername &&
                config.admin.webPassword.isNotBlank() &&
                MessageDigest.isEqual(
                    password.toByteArray(Charsets.UTF_8),
                    config.admin.webPassword.toByteArray(Charsets.UTF_8)
                )
            ) {
                // A success wipes this client's failure history, so its next failure starts
                // counting from one.
                failures.remove(client)
                // A random UUID becomes the token. It is stored with the current time, like
                // issueLocalSession does.
                val sessionId = UUID.randomUUID().toString()
                sessions[sessionId] = System.currentTimeMillis()
                val response = newFixedLengthResponse(
                    Response.Status.OK, "application/json",
                    Gson().toJson(mapOf("success" to true, "token" to sessionId))
                )
                // Max-Age=1800 matches the 30-minute SESSION_TIMEOUT. HttpOnly keeps page scripts
                // from reading the cookie, and SameSite=Strict keeps the browser from sending it
                // on cross-site requests.
                response.addHeader(
                    "Set-Cookie",
                    "session_token=$sessionId; Path=/; HttpOnly; SameSite=Strict; Max-Age=1800"
                )
                // The token is also returned in the JSON body, alongside the cookie.
                return response
            }
            // Only a wrong username or password counts toward the lockout.
            recordFailure(client)
            Log.w(TAG, "Failed web panel login from $client")
            newFixedLengthResponse(
                Response.Status.UNAUTHORIZED, "application/json",
                Gson().toJson(mapOf("success" to false, "error" to "Invalid credentials"))
            )
        } catch (e: Exception) {
            // Parse and config-load errors answer 500 with the exception message.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR, "application/json",
                Gson().toJson(mapOf("success" to false, "error" to (e.message ?: "Login failed")))
            )
        }
    }
    
    /**
     * Removes the server-side session and tells the browser to drop the cookie with Max-Age=0.
     * Only reachable with a live session, because it sits behind the gate.
     */
    private fun handleLogout(session: IHTTPSession): Response {
        // Without a cookie nothing is removed, but the response still clears the cookie.
        parseCookies(session.headers)["session_token"]?.let { sessions.remove(it) }
        val response = newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
        response.addHeader("Set-Cookie", "session_token=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0")
        return response
    }
    
    /**
     * The login page is inline HTML. Its script posts JSON to /api/login, moves to /dashboard.html
     * on success, and otherwise shows data.error, which includes the lockout message with its wait
     * in seconds.
     */
    private fun serveLoginPage(): Response {
        val html = """
<!DOCTYPE html>
<!-- no data-palette: :root is the default ground, so the login page follows
     whatever tokens.css declares rather than pinning itself to one palette -->
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>TorraRa</title>
    <link rel="icon" type="image/png" href="/giraffe.png">
    <link rel="stylesheet" href="/tokens.css">
    <link rel="stylesheet" href="/base.css">
    <link rel="stylesheet" href="/styles.css">
    <link rel="stylesheet" href="/icons.css">
</head>
<body>
    <div class="login-page">
        <div class="login-card">
            <div class="login-header">
                <div class="login-logo"><img src="/giraffe.png" alt="" width="40" height="40"></div>
                <h1>Display Configuration</h1>
                <p>Sign in to manage your display</p>
            </div>
            
            <div class="login-error" id="loginError">
                Invalid username or password
            </div>
            
            <form class="login-form" id="loginForm">
                <div class="login-form-group">
                    <label for="username">Username</label>
                    <input 
                        type="text" 
                        id="username" 
                        name="username" 
                        required 
                        autofocus
                        autocomplete="username">
                </div>
                
                <div class="login-form-group">
                    <label for="password">Password</label>
                    <input 
                        type="password" 
                        id="password" 
                        name="password" 
                        required
                        autocomplete="current-password">
                </div>
                
                <button type="submit" class="login-btn">Sign In</button>
            </form>
            
            <div class="login-footer">
                Default credentials: admin / admin123
            </div>
        </div>
    </div>

    <script>
        document.getElementById('loginForm').addEventListener('submit', async (e) => {
            e.preventDefault();
            
            const username = document.getElementById('username').value;
            const password = document.getElementById('password').value;
            const errorDiv = document.getElementById('loginError');
            const submitBtn = e.target.querySelector('button[type="submit"]');
            
            errorDiv.style.display = 'none';
            submitBtn.disabled = true;
            submitBtn.textContent = 'Signing in...';
            
            try {
                const response = await fetch('/api/login', {
                    method: 'POST',
                    headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ username, password })
                });
                
                const data = await response.json();
                
                if (data.success) {
                    window.location.href = '/dashboard.html';
                } else {
                    errorDiv.textContent = data.error || 'Invalid username or password';
                    errorDiv.style.display = 'block';
                    document.getElementById('password').value = '';
                    submitBtn.disabled = false;
                    submitBtn.textContent = 'Sign In';
                    document.getElementById('password').focus();
                }
            } catch (error) {
                errorDiv.textContent = 'Connection error. Please try again.';
                errorDiv.style.display = 'block';
                submitBtn.disabled = false;
                submitBtn.textContent = 'Sign In';
            }
        });
    </script>
</body>
</html>
        """.trimIndent()
        
        // No Cache-Control header is set, unlike the pages served by serveAssetFile.
        return newFixedLengthResponse(Response.Status.OK, "text/html", html)
    }
    
    /**
     * The authenticated dashboard is the web/index.html asset, while the public paths / and
     * /index.html return the login page.
     */
    private fun serveDashboard(): Response {
        return try {
            // The asset is read as text on every request.
            val html = context.assets.open("web/index.html").bufferedReader().use { it.readText() }
            newFixedLengthResponse(Response.Status.OK, "text/html", html)
        } catch (e: IOException) {
            // A missing asset gives a plain-text 404.
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Dashboard not found")
        }
    }

    /**
     * Reads the whole asset into memory and serves it with a fixed length. A missing asset is
     * logged and answered with a 404 naming the asset path.
     */
    private fun serveAssetFile(assetPath: String, mimeType: String): Response {
        return try {
            val bytes = context.assets.open(assetPath).use { it.readBytes() }
            // Cache-Control lets the browser reuse the file for up to five minutes.
            newFixedLengthResponse(Response.Status.OK, mimeType, bytes.inputStream(), bytes.size.toLong())
                .apply { addHeader("Cache-Control", "public, max-age=300") }
        } catch (e: IOException) {
            Log.e(TAG, "Error loading asset: $assetPath", e)
            newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found: $assetPath")
        }
    }
    
    /**
     * Lists only packages that have a launch intent. Each entry gets a display label and a
     * system-app flag.
     */
    private fun getInstalledApps(): Response {
        return try {
            val pm = context.packageManager
            val apps = mutableListOf<AppInfo>()
            
            // API 33 and later use the ApplicationInfoFlags overload, and older versions use the
            // int-flags call. Both pass no flags.
            val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0L))
            } else {
                pm.getInstalledApplications(0)
            }
            
            for (packageInfo in packages) {
                // Packages without a launcher entry, such as most services, are skipped.
                val launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName)
                if (launchIntent != null) {
                    val appName = packageInfo.loadLabel(pm).toString()

                    apps.add(AppInfo(
                        name = appName,
                        packageName = packageInfo.packageName,
                        isSystemApp = (packageInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    ))
                }
            }
            
            // false sorts before true, so user apps come first and each group is sorted by name.
            // For example, a user "Zeta" comes before a system "Alpha".
            apps.sortWith(compareBy({ it.isSystemApp }, { it.name }))
            newFixedLengthResponse(Response.Status.OK, "application/json", Gson().toJson(apps))
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                "{\"error\": \"${e.message}\"}")
        }
    }
    
    /**
     * Sends LAUNCH_APP with the package name as an extra. success means only that the broadcast
     * was sent, not that the app started.
     */
    private fun launchApp(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            // A missing body or missing packageName throws, and the catch answers 500.
            val json = JsonParser.parseString(files["postData"]).asJsonObject
            val packageName = json.get("packageName").asString
            context.sendBroadcast(Intent("io.torrara.kiosk.LAUNCH_APP").apply {
                putExtra("packageName", packageName)
            })
            newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                "{\"success\": false, \"error\": \"${e.message}\"}")
        }
    }
    
    /**
     * Unauthenticated and read-only: the layout currently applied to the built-in display
     * (no `screen`), or to the named external display, as JSON. Never credentials.
     */
    private fun renderLayout(session: IHTTPSession): Response {
        // parameters holds every value for each name. Only the first "screen" value is used, and a
        // missing one means the built-in display.
        val params = session.parameters
        val screenKey = params["screen"]?.firstOrNull() ?: ""
        val config = ConfigManager.loadConfig(context)
        // A failure to read schedule slots gives an empty slot list instead of an error.
        val slots = runCatching { ScheduleApi.slots(context) }.getOrDefault(emptyList())

        // A non-blank key that matches no configured external display is answered with 404. A
        // blank key goes to the built-in display.
        val content = if (screenKey.isNotBlank()) {
            val ext = config.display.externalDisplays.firstOrNull { it.displayKey == screenKey }
                ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
                    Gson().toJson(mapOf("error" to "No such screen")))
            // ScreenContentResolver chooses what the screen shows from the config and the schedule
            // slots.
            ScreenContentResolver.forExternal(config, ext, slots)
        } else {
            ScreenContentResolver.forPrimary(config, slots)
        }

        // Content that is not a layout leaves layout null, so the response carries no layout.
        val layout = (content as? ScreenContent.Layout)?.layout
        return newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("layout" to layout))
        )
    }

    /**
     * Serialises the stored config to a JSON tree and replaces each non-blank credential with
     * REDACTED before sending it. Blank ones stay blank, so the form can tell that a value was
     * never set.
     */
    private fun getConfig(): Response {
        val config = ConfigManager.loadConfig(context)
        val json = Gson().toJsonTree(config).asJsonObject

        // Redact credentials before sending the config to the browser. updateConfig() restores
        // them from ConfigManager when a save arrives carrying the REDACTED sentinel instead of
        // a real value.
        json.getAsJsonObject("admin")?.let { admin ->
            if (admin.get("webPassword")?.asString.orEmpty().isNotBlank()) {
                // Only non-blank values are replaced, so a blank password round-trips as blank.
                admin.addProperty("webPassword", REDACTED)
            }
            if (admin.get("adminPin")?.asString.orEmpty().isNotBlank()) {
                admin.addProperty("adminPin", REDACTED)
            }
        }
        // A top-level adminPin is dropped when present. The admin one above is redacted instead.
        json.remove("adminPin")
        // Each connector's non-blank password is redacted the same way. updateConfig restores it
        // by matching the connector id.
        json.getAsJsonObject("media")?.getAsJsonArray("connectors")?.forEach { element ->
            val connector = element.asJsonObject
            if (connector.get("password")?.asString.orEmpty().isNotBlank()) {
                connector.addProperty("password", REDACTED)
            }
        }

        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())
    }
    
    /**
     * Returns DeviceController's status as JSON.
     */
    private fun getDeviceStatus(): Response {
        val status = DeviceController.getDeviceStatus(context)
        return newFixedLengthResponse(Response.Status.OK, "application/json", status.toJson())
    }
    
    /**
     * Replaces the whole stored config with the posted one. Any credential sent back blank or as
     * REDACTED keeps its stored value. The new config is then saved, system settings are applied,
     * and CONFIG_CHANGED is broadcast.
     */
    private fun updateConfig(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            val postData = files["postData"] ?: return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "text/plain", "No data"
            )
            // KioskConfig.fromJson returns null for a body it cannot read, and that is answered
            // with 400.
            val newConfig = KioskConfig.fromJson(postData)
                ?: return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    "{\"success\": false, \"error\": \"Malformed configuration payload\"}"
                )

            val existing = ConfigManager.loadConfig(context)

            // getConfig() hands the browser a sentinel in place of the real credentials. If the
            // operator saves the form without retyping a password, that sentinel comes straight
            // back — swap it out for what's already stored rather than overwriting the secret.
            if (newConfig.admin.webPassword == REDACTED || newConfig.admin.webPassword.isBlank()) {
                // Sending a blank password cannot clear the stored one, because blank is treated
                // the same as the placeholder.
                newConfig.admin.webPassword = existing.admin.webPassword
            }
            if (newConfig.admin.adminPin == REDACTED || newConfig.admin.adminPin.isBlank()) {
                newConfig.admin.adminPin = existing.admin.adminPin
            }
            // A connector is matched to its stored copy by id. A new connector with no password,
            // or one whose id is not stored, gets "".
            newConfig.media.connectors.forEach { connector ->
                if (connector.password == REDACTED || connector.password.isBlank()) {
                    connector.password = existing.media.connectors.find { it.id == connector.id }?.password ?: ""
                }
            }

            // The save comes first, so a failure in applying system settings, which is only
            // logged, never loses the saved config.
            ConfigManager.saveConfig(context, newConfig)
            applySystemSettings(newConfig)

            context.sendBroadcast(Intent("io.torrara.kiosk.CONFIG_CHANGED"))

            // Answers success once the save, the system settings and the broadcast have run.
            newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
        } catch (e: Exception) {
            // Any failure is answered with a plain-text 500 carrying the exception message.
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
        }
    }
    
    /**
     * Sends RELOAD_PAGE and answers success at once. The reload happens in whichever receiver
     * handles it.
     */
    private fun reloadPage(): Response {
        context.sendBroadcast(Intent("io.torrara.kiosk.RELOAD_PAGE"))
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
    }
    
    /**
     * Sends SLEEP_DEVICE. Unlike wake, sleep has no power-setting checks.
     */
    private fun sleepDevice(): Response {
        context.sendBroadcast(Intent("io.torrara.kiosk.SLEEP_DEVICE"))
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
    }
    
    /**
     * Refusals are answered with status 200 and success false. The time of day is counted in
     * minutes since midnight, for example 14:30 is 870.
     */
    private fun wakeDevice(): Response {
        // Honours the power settings: waking may be disallowed, or held off during the
        // scheduled off hours.
        val power = ConfigManager.loadConfig(context).display.power
        val nowMinutes = Calendar.getInstance().let {
            it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)
        }
        // allowWake is checked first, so a panel that may not wake is refused whatever the time.
        if (!power.allowWake) {
            return newFixedLengthResponse(
                Response.Status.OK, "application/json",
                "{\"success\": false, \"error\": \"This panel is not allowed to wake itself\"}"
            )
        }
        // The off-hours check applies only when respectScheduleOnWake is set. The window itself is
        // judged by PowerSchedule.inOffWindow from the current minute.
        if (power.respectScheduleOnWake && PowerSchedule.inOffWindow(nowMinutes, power)) {
            return newFixedLengthResponse(
                Response.Status.OK, "application/json",
                "{\"success\": false, \"error\": \"Inside the panel's scheduled off hours (${power.sleepAt}-${power.wakeAt})\"}"
            )
        }
        // WAKE_SCREEN is limited to this app's package.
        context.sendBroadcast(Intent("io.torrara.kiosk.WAKE_SCREEN").setPackage(context.packageName))
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
    }
    
    // --- Embeddability pre-flight ------------------------------------------------

    /**
     * Whether a host resolves to a loopback, site-local, link-local, wildcard or multicast
     * address, so the pre-flight never fetches from the local network.
     */
    private fun isPrivateHost(host: String): Boolean = try {
        // A host counts as private if any address it resolves to is private, so a name with one
        // public and one loopback address is refused. For example, "localhost" resolves to
        // loopback and returns true.
        InetAddress.getAllByName(host).any {
            it.isLoopbackAddress || it.isSiteLocalAddress ||
                it.isLinkLocalAddress || it.isAnyLocalAddress || it.isMulticastAddress
        }
    } catch (_: Throwable) {
        // Unresolvable counts as private.
        true
    }

    /**
     * GET /api/frameable?url=… — whether the URL's X-Frame-Options and CSP frame-ancestors
     * headers, read with a HEAD request, allow it inside an iframe. A site may answer a real
     * load differently, so a clean report is not a guarantee.
     */
    private fun checkFrameable(session: IHTTPSession): Response {
        // A missing url parameter becomes "", which URL cannot parse, so it is refused below.
        val raw = session.parms["url"].orEmpty()
        val url = runCatching { URL(raw) }.getOrNull()

        if (url == null || url.protocol !in setOf("http", "https")) {
            return frameableAnswer(false, "That is not an http or https address.")
        }
        // The host is checked before any connection is opened.
        if (isPrivateHost(url.host)) {
            return frameableAnswer(false, "The panel only checks public addresses.")
        }
        return try {
            // Redirects are followed one hop at a time so every hop gets the same checks.
            var target: URL = url
            // The number of redirects followed so far.
            var hops = 0
            var conn: HttpURLConnection
            while (true) {
                // HEAD requests with 6-second connect and read timeouts. Automatic redirects are
                // off, so each Location can be vetted below.
                conn = (target.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = 6000
                    readTimeout = 6000
                    instanceFollowRedirects = false
                }
                conn.connect()
                val code = conn.responseCode
                val location = conn.getHeaderField("Location")
                // The loop ends on any non-3xx status, or on a 3xx without a Location. conn stays
                // open so its headers can be read after the loop.
                if (code !in 300..399 || location == null) break
                conn.disconnect()
                // A relative Location resolves against the current URL. For example, "/next" keeps
                // the current scheme and host.
                val next = runCatching { URL(target, location) }.getOrNull()
                if (next == null || next.protocol !in setOf("http", "https")) {
                    return frameableAnswer(false, "That is not an http or https address.")
                }
                if (isPrivateHost(next.host)) {
                    return frameableAnswer(false, "The panel only checks public addresses.")
                }
                // Twenty redirects are followed. The 21st makes hops 21 and is refused.
                hops++
                if (hops > 20) {
                    return frameableAnswer(false, "Could not reach this address: too many redirects")
                }
                // The next pass connects to the vetted redirect target.
                target = next
            }
            // Header values are lower-cased, so DENY and deny are treated alike.
            val xfo = conn.getHeaderField("X-Frame-Options")?.trim()?.lowercase()
            val csp = conn.getHeaderField("Content-Security-Policy")?.lowercase()
            val frameAncestors = csp?.substringAfter("frame-ancestors", "")?.substringBefore(';')?.trim()
            conn.disconnect()

            // X-Frame-Options is checked before the CSP. A source list containing "*" anywhere
            // counts as allowing embedding.
            val refused = when {
                xfo == "deny" -> "This site refuses to be embedded anywhere."
                xfo == "sameorigin" || xfo?.startsWith("allow-from") == true ->
                    "This site only allows embedding on its own pages."
                frameAncestors == "'none'" -> "This site refuses to be embedded anywhere."
                frameAncestors != null && frameAncestors.isNotBlank() && !frameAncestors.contains('*') ->
                    "This site restricts which pages may embed it."
                else -> null
            }
            // An empty reason means no refusing header was found.
            if (refused != null) frameableAnswer(false, refused) else frameableAnswer(true, "")
        } catch (e: Exception) {
            // Timeouts and connection errors are reported by their exception class name, for
            // example SocketTimeoutException.
            frameableAnswer(false, "Could not reach this address: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Every pre-flight result uses status 200. Callers read frameable and reason from the body.
     */
    private fun frameableAnswer(frameable: Boolean, reason: String): Response =
        newFixedLengthResponse(
            Response.Status.OK, "application/json",
            Gson().toJson(mapOf("frameable" to frameable, "reason" to reason))
        )

    /**
     * Writes the posted brightness to the system setting, stores it in config and broadcasts
     * BRIGHTNESS_CHANGED. Without the write-settings permission it answers 403 and changes
     * nothing.
     */
    private fun setBrightness(session: IHTTPSession): Response {
        return try {
            val files = RequestBody.parse(session)
            val json = JsonParser.parseString(files["postData"]).asJsonObject
            // A missing body or a non-numeric brightness throws, and the catch answers 500.
            val brightness = json.get("brightness").asInt
            
            // canWrite reports whether the app currently holds the WRITE_SETTINGS grant.
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.contentResolver, 
                    Settings.System.SCREEN_BRIGHTNESS, brightness)
                
                // The config is updated only after the system write succeeds.
                val config = ConfigManager.loadConfig(context)
                config.brightness = brightness
                ConfigManager.saveConfig(context, config)
                
                context.sendBroadcast(Intent("io.torrara.kiosk.BRIGHTNESS_CHANGED").apply {
                    putExtra("brightness", brightness)
                })
                
                newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
            } else {
                newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json",
                    "{\"success\": false, \"error\": \"Write settings permission required\"}")
            }
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
        }
    }
    
    /**
     * Sends REQUEST_PERMISSIONS and answers success. The permission prompt itself is handled by
     * whichever receiver takes the broadcast.
     */
    private fun requestPermissions(): Response {
        context.sendBroadcast(Intent("io.torrara.kiosk.REQUEST_PERMISSIONS"))
        return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\": true}")
    }
    
    /**
     * Converts screenTimeout from seconds to the millisecond system setting. A value of 0 or less
     * uses Int.MAX_VALUE, and 30 becomes 30000. Without the write-settings grant nothing is
     * written, and errors are logged without being rethrown.
     */
    private fun applySystemSettings(config: KioskConfig) {
        try {
            if (Settings.System.canWrite(context)) {
                val timeout = if (config.screenTimeout > 0) (config.screenTimeout * 1000) else Int.MAX_VALUE
                Settings.System.putInt(context.contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT, timeout)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply system settings", e)
        }
    }
}
