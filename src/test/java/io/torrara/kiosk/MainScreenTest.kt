/*
 * Runs the real MainActivity, its service and receivers under Robolectric, and drives them the way
 * Android would. Each test writes config, launches with Kiosk.launch() and then acts on the
 * running app. It changes config and sends broadcasts, calls WebViewClient and JavaScript-bridge
 * methods directly, and fetches from the web service. It checks what the WebView was told to load,
 * which activities were started, and the dialogs, toasts and views that result. The kiosk is
 * stopped and the default time zone restored after each test, because both outlive a single test.
 */
package io.torrara.kiosk

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.google.gson.JsonParser
import io.torrara.kiosk.schedule.ScheduleSlot
import io.torrara.kiosk.ui.KioskPresentation
import io.torrara.kiosk.ui.ReloadController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The main screen, its service and receivers, run as Android runs them. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = Kiosk.app
    private val zone = TimeZone.getDefault()
    /**
     * Stays null in tests that never call start(), such as the boot test, which is why tearDown
     * stops it only if it is set.
     */
    private var kiosk: Kiosk.Launched? = null
    private val main get() = kiosk!!.activity.get() as MainActivity
    private val webView get() = main.findViewById<WebView>(R.id.webView)
    /**
     * This is the last URL passed to loadUrl on the shadow, not a rendered page.
     */
    private val shownUrl get() = shadowOf(webView).lastLoadedUrl

    @Before fun setUp() = freshStores()

    @After fun tearDown() {
        kiosk?.stop()
        // The default zone is JVM-wide, and several tests shift it, so it would leak into later
        // tests without this.
        TimeZone.setDefault(zone)
    }

    /**
     * Config is written before launch so the activity reads it when it is created.
     */
    private fun start(block: (KioskConfig) -> Unit = {}) {
        ConfigManager.update(app, block)
        kiosk = Kiosk.launch()
    }

    private fun change(block: (KioskConfig) -> Unit) {
        ConfigManager.update(app, block)
        // Running components only learn of the new config through this broadcast.
        broadcast("io.torrara.kiosk.CONFIG_CHANGED")
    }

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).apply(extras))
        // idle() runs everything queued on the main looper, so the receivers have run by the time
        // this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits up to turnUntil's default 8 s; the message names the URL actually shown.
     */
    private fun showing(url: String) = assertTrue("showing $shownUrl, not $url", turnUntil { shownUrl == url })

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start, or null
     * when none is left.
     */
    private fun started(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Reads layout.id from the /api/render JSON and throws if either field is missing.
     */
    private fun renderedLayout(query: String = "") =
        JsonParser.parseString(fetch("/api/render$query").text).asJsonObject["layout"].asJsonObject["id"].asString

    @Test fun showsTheSetupPageThenThePublishedLayoutButNeverADraft() {
        start()
        // With no layout set, the setup page is shown.
        showing(SETUP)
        change { it.display.layouts.add(layout("lobby")); it.display.primaryLayoutId = "lobby" }
        showing(RENDERER)
        assertEquals("lobby", main.findViewById<TextView>(R.id.urlDisplay).text)

        // The toolbar waits above the screen, out of reach of taps, until a swipe down brings it in.
        val reload = main.findViewById<View>(R.id.btnToolbarReload)
        fun at() = IntArray(2).also { reload.getLocationInWindow(it) }
        fun touch(action: Int, x: Int, y: Int) =
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
        assertTrue(turnUntil { reload.height > 0 })
        // The button's bottom edge is at or above the window's top, so it is fully off screen.
        assertTrue(at()[1] + reload.height <= 0)
        // A drag from y=10 down to y=120 is the swipe that brings the toolbar in.
        touch(MotionEvent.ACTION_DOWN, 100, 10)
        touch(MotionEvent.ACTION_MOVE, 100, 120)
        touch(MotionEvent.ACTION_UP, 100, 120)
        assertTrue(turnUntil { main.findViewById<View>(R.id.customToolbar).alpha == 1f })
        // Taps 24 px in from the button's top-left corner at its new on-screen position.
        at().let { touch(MotionEvent.ACTION_DOWN, it[0] + 24, it[1] + 24); touch(MotionEvent.ACTION_UP, it[0] + 24, it[1] + 24) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Refreshing page...", ShadowToast.getTextOfLatestToast())

        change { it.display.layouts.add(layout("draft", published = false)); it.display.primaryLayoutId = "draft" }
        showing(SETUP)
    }

    @Test fun aScheduleSlotSwitchesTheLayoutAtItsBoundaryAndRenderFollows() {
        // Local time is made 10:00:50, so the slot from 10:01 begins ten seconds in.
        val offset = Math.floorMod(36_050_000 - System.currentTimeMillis() + 43_200_000, 86_400_000L) - 43_200_000
        // floorMod(target − now + 12 h, 24 h) − 12 h gives the offset in [−12 h, 12 h) that makes
        // local time read 10:00:50 (36 050 000 ms into the day). For example, if the current UTC
        // time of day is 01:00 (3 600 000), the offset is 32 450 000, which is 9 h 0 min 50 s
        // ahead.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
        // Minute 601 is 10:01 and minute 720 is 12:00. The slot is stored before launch, and
        // layout "menu" is added in start().
        ConfigStore.get(app).slotPut(ScheduleSlot(id = "noon", layoutId = "menu", startMinute = 601, endMinute = 720))
        start { it.display.layouts.add(layout("menu")) }
        // No primary layout is set, so the setup page shows until the slot begins.
        showing(SETUP)
        // The boundary is ten seconds away, so this waits longer than the default 8 s.
        assertTrue(turnUntil(15_000) { shownUrl == RENDERER })
        assertEquals("menu", main.findViewById<TextView>(R.id.urlDisplay).text)
        assertEquals("menu", renderedLayout())
    }

    @Test fun adminTriggerOpensThePinPadThatTimesOutGuardsOpensSettingsAndLocks() {
        start()
        fun openPad() = repeat(5) { main.findViewById<View>(R.id.adminTrigger).performClick() }
        fun type(pin: String) = pin.forEach {
            // Finds the digit buttons btn0 to btn9 by resource name in the pad dialog.
            ShadowDialog.getLatestDialog().findViewById<View>(main.resources.getIdentifier("btn$it", "id", main.packageName)).performClick()
        }
        openPad()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Moves the looper clock 31 s on without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Session timed out", ShadowToast.getTextOfLatestToast())

        openPad()
        type("1234")
        assertEquals(SettingsActivity::class.java.name, started())
        // The app drawer button alone starts nothing; it needs the PIN entered again first.
        main.findViewById<View>(R.id.btnAppDrawer).performClick()
        assertNull(started())
        type("1234")
        assertEquals(AppDrawerActivity::class.java.name, started())

        openPad()
        // Types twenty digits, which is five wrong PINs in a row.
        repeat(5) { type("9999") }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        openPad()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Locked out"))
    }

    @Test fun blockedLinksAreRefusedAndSendTheScreenHome() {
        start {
            it.pageContent.allowedUrls = "*.example.com"
            it.pageContent.blockedUrls = "ads.example.com\n*/private/*"
            it.pageContent.redirectBlockedToStart = true
        }
        showing(SETUP)
        // shouldOverrideUrlLoading returning false lets the WebView go ahead, so "opens" is its
        // negation.
        fun opens(url: String) = !shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
        // Moves the shown URL away from setup, so the showing(SETUP) check that follows proves the
        // block sent the screen home.
        webView.loadUrl("https://news.example.com/")
        assertFalse(opens("https://ads.example.com/banner"))
        assertEquals("That page is not available on this display", ShadowToast.getTextOfLatestToast())
        showing(SETUP)
        assertTrue(opens("https://news.example.com/today"))
        assertFalse(opens("https://news.example.com/private/x"))
        // example.org is not matched by the allow pattern, so it is refused while an allow list is
        // set.
        assertFalse(opens("https://example.org/"))
        change { it.pageContent.allowedUrls = "" }
        // With the allow list empty, anything not on the block list opens.
        assertTrue(opens("https://example.org/"))
    }

    @Test fun controlBroadcastsAndPowerDoTheirJobs() {
        start { it.admin.lockdown.allowedApps = mutableListOf("com.example.other") }
        showing(SETUP)
        // The RELOAD_PAGE reload is expected to load the start page, not reload about:blank.
        webView.loadUrl("about:blank")
        broadcast("io.torrara.kiosk.RELOAD_PAGE")
        showing(SETUP)

        broadcast("io.torrara.kiosk.BRIGHTNESS_CHANGED") { putExtra("brightness", 51) }
        // 51 / 255 = 0.2 is the window brightness fraction.
        assertEquals(0.2f, main.window.attributes.screenBrightness, 0.001f)

        broadcast("io.torrara.kiosk.LAUNCH_APP") { putExtra("packageName", app.packageName) }
        // The app's own package is not yet on the allowed list, so it is refused with a toast.
        assertNull(started())
        assertEquals(app.getString(R.string.app_not_allowed), ShadowToast.getTextOfLatestToast())
        change { it.admin.lockdown.allowedApps.add(app.packageName) }
        broadcast("io.torrara.kiosk.LAUNCH_APP") { putExtra("packageName", app.packageName) }
        assertEquals(MainActivity::class.java.name, started())

        // Off from an hour ago until an hour on: no wake, neither asked for nor by power.
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        val hhmm = { m: Int -> "%02d:%02d".format(Locale.US, m / 60 % 24, m % 60) }
        // Hours wrap with % 24. For example, if now is 600 (10:00), sleepAt becomes 09:00 (1980
        // min) and wakeAt becomes 11:00. That makes 10:00 fall inside the off period, which runs
        // from one hour ago to one hour ahead.
        change { it.display.power.sleepAt = hhmm(now + 1380); it.display.power.wakeAt = hhmm(now + 60) }
        broadcast("io.torrara.kiosk.WAKE_SCREEN")
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertNull(started())
        // Even with no sleep period, the power connection wakes nothing while wakeOnPowerConnect
        // is false.
        change { it.display.power.sleepAt = ""; it.display.power.wakeOnPowerConnect = false }
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertNull(started())
        change { it.display.power.wakeOnPowerConnect = true }
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertEquals(MainActivity::class.java.name, started())
        broadcast("io.torrara.kiosk.WAKE_SCREEN")
        assertEquals(MainActivity::class.java.name, started())
        val waker = ShadowPowerManager.getLatestWakeLock()
        assertTrue(waker.isHeld)

        broadcast("io.torrara.kiosk.SLEEP_DEVICE")
        assertFalse(waker.isHeld)
        // The activity's own private wakeLock, read by reflection, is released too.
        assertFalse(ReflectionHelpers.getField<PowerManager.WakeLock>(main, "wakeLock").isHeld)

        // A wake time alone wakes the screen once at its minute, and again at that minute the next day.
        val offset = Math.floorMod(36_010_000 - System.currentTimeMillis() + 43_200_000, 86_400_000L) - 43_200_000
        // Same arithmetic as the schedule test, here aiming for 10:00:10 local (36 010 000 ms).
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
        change { it.display.power.wakeAt = "10:00" }
        fun halfMinute() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        halfMinute()
        assertEquals(MainActivity::class.java.name, started())
        // At 10:01:10 the minute has passed, and the wake does not fire twice.
        halfMinute()
        assertNull(started())
        // Adding a whole day to the offset moves the local date one day on at the same clock time,
        // and a new wake is expected within the next half minute.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt() + 86_400_000, "Test"))
        halfMinute()
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test fun touchesOnThePageDeferTheIdleScreenSaverWhichShowsEachScannedFileAndEndsAtATouch() {
        start {
            it.general.reload.idleSeconds = 2
            it.general.reload.idleAction = IdleAction.SCREENSAVER
            it.display.screenSaver.type = ScreenSaverType.URL
            it.display.screenSaver.urls = "https://news.example.com/"
        }
        showing(SETUP)
        // On a device the page keeps the touches it gets; handed to it here, they still count as use.
        fun touch(view: View) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Eight touches 400 ms apart cover 3.2 s, longer than the 2 s idle limit, yet nothing
        // starts because each touch counts as use.
        repeat(8) { touch(webView); Kiosk.turn(400) }
        assertNull(started())
        assertTrue(turnUntil { shadowOf(app).peekNextStartedActivity() != null })
        // Robolectric only records the started intent, so the screen saver is built from it here.
        val page = Robolectric.buildActivity(ScreenSaverActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        touch(page.findViewById(R.id.screensaverWebView))
        assertTrue(page.isFinishing)

        // File mode shows each kind of file the scan accepts.
        val folder = File(app.filesDir, "screensaver").apply { mkdirs() }
        fun fileMode(name: String): ScreenSaverActivity {
            folder.listFiles()!!.forEach { it.delete() }
            // The 16 zero bytes are not read by this test; only the file name's extension is
            // checked.
            File(folder, name).writeBytes(ByteArray(16))
            val config = KioskConfig().apply { display.screenSaver.type = ScreenSaverType.FILE }
            // The screen saver gets its config as a JSON extra, not from the store.
            val intent = Intent(app, ScreenSaverActivity::class.java).putExtra("config", config.toJson())
            return Robolectric.buildActivity(ScreenSaverActivity::class.java, intent).setup().get()
        }
        assertEquals(View.VISIBLE, fileMode("still.bmp").findViewById<ImageView>(R.id.screensaverImage).visibility)
        val clip = fileMode("clip.mkv").findViewById<VideoView>(R.id.screensaverVideo)
        assertEquals(Uri.fromFile(File(folder, "clip.mkv")).toString(), shadowOf(clip).videoURIString)
    }

    @Test fun bootStartsTheKioskOnlyWhenSet() {
        ConfigManager.update(app) { it.admin.lockdown.launchOnBoot = false }
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNull(started())
        ConfigManager.update(app) { it.admin.lockdown.launchOnBoot = true }
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(MainActivity::class.java.name, started())
    }

    @Test fun anAddedPresentationDisplayShowsItsLayout() {
        start {
            it.display.layouts.add(layout("side"))
            it.display.externalDisplays.add(ExternalDisplaySettings(displayKey = "HDMI", label = "Side", layoutId = "side"))
        }
        // Adds an external display with 640×360 dp qualifiers; its name is then set to match
        // displayKey "HDMI", and it is flagged as a presentation display.
        val id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL)
        val displays = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        shadowOf(displays.getDisplay(id)).apply { setName("HDMI"); setFlags(Display.FLAG_PRESENTATION) }
        assertTrue(turnUntil { ShadowDialog.getLatestDialog() is KioskPresentation })
        val screen = ShadowDialog.getLatestDialog().window!!.decorView.let { find(it, WebView::class.java).single() }
        // The presentation's renderer URL names its screen, and /api/render with the same key
        // returns that screen's layout.
        assertEquals("$RENDERER?screen=HDMI", shadowOf(screen).lastLoadedUrl)
        assertEquals("side", renderedLayout("?screen=HDMI"))
        // The presentation draws on the app theme's opaque tokenBg, not the framework's presentation theme.
        assertEquals(255, ((screen.parent as View).background as ColorDrawable).alpha)
    }

    /**
     * Native graphics mode makes drawing produce real pixels, so the JPEG decodes.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenJpgIsAJpegOfTheScreenUnlessLockdownBlocksIt() {
        start()
        showing(SETUP)
        WebConfigService.authoriseLocalWebViews()
        // The session cookie that authoriseLocalWebViews set is read back and sent with each
        // fetch.
        val cookie = CookieManager.getInstance().getCookie("http://127.0.0.1:8080")
        val shot = fetch("/api/screen.jpg?w=200", cookie)
        assertEquals("image/jpeg", shot.type)
        // w=200 asks for the width the decoded image must have.
        assertEquals(200, BitmapFactory.decodeByteArray(shot.body, 0, shot.body.size).width)
        // A screen key with no matching display answers 503.
        assertEquals(503, fetch("/api/screen.jpg?screen=nowhere", cookie).code)
        change { it.admin.lockdown.blockScreenshots = true }
        assertTrue(fetch("/api/screen.jpg", cookie).text.contains("lockdown"))
    }

    @Test fun aFailedMainFrameLoadShowsTheErrorPageAndTheOfflineOverlay() {
        start()
        showing(SETUP)
        val client = shadowOf(webView).webViewClient
        val offline = main.findViewById<View>(R.id.offlineOverlay)
        // A failed sub-resource leaves the page as it is.
        client.onReceivedError(webView, request("https://cdn.example.com/logo.png", mainFrame = false), null)
        assertEquals(SETUP, shownUrl)
        client.onReceivedError(webView, request("https://news.example.com/"), null)
        // A main-frame failure loads the bundled error page and shows the offline overlay.
        assertTrue(shownUrl.startsWith("file:///android_asset/web/error.html?kind="))
        assertEquals(View.VISIBLE, offline.visibility)

        // A custom error page that fails itself is replaced by the bundled one, not loaded again.
        change { it.pageContent.customErrorUrl = "https://errors.example.com" }
        client.onReceivedError(webView, request("https://news.example.com/"), null)
        assertEquals("https://errors.example.com", shownUrl)
        // The custom page's own failure falls back to the bundled page instead of loading the
        // custom page again.
        client.onReceivedError(webView, request("https://errors.example.com/"), null)
        assertTrue(shownUrl.startsWith("file:///android_asset/web/error.html?kind="))
    }

    @Test fun rendererBridgesPlaceAndRemoveNativeWidgets() {
        start()
        // Native widgets are added to the main WebView's parent, next to it.
        val layer = webView.parent as ViewGroup
        fun place(bridge: String, method: String, json: String) {
            val target = shadowOf(webView).getJavascriptInterface(bridge)
            // Calls the bridge method by reflection with a JSON string, as the page's script
            // would, then turns the looper so the posted view changes run.
            target.javaClass.getMethod(method, String::class.java).apply { isAccessible = true }.invoke(target, json)
            Kiosk.turn(50)
        }
        place("KioskNative", "placeWebWidgets", """[{"id":"news","url":"about:blank","x":10,"y":10,"w":100,"h":50}]""")
        place("KioskStreams", "placeStreams", """[{"id":"cam","url":"http://127.0.0.1:9/cam","x":0,"y":60,"w":160,"h":90}]""")
        // The main WebView plus the "news" widget.
        assertEquals(2, find(layer, WebView::class.java).size)
        assertEquals(1, find(layer, VideoView::class.java).size)

        // Reports repeated every 2 s keep the widget's 5 s refresh running; a later report's URL is the one it fails with.
        val news = find(layer, WebView::class.java).single { it !== webView }
        repeat(6) {
            place("KioskNative", "placeWebWidgets", """[{"id":"news","url":"about:blank","x":10,"y":10,"w":100,"h":50,"refreshSeconds":5}]""")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // Six reports 2 s apart cover 12 s. With a 5 s refresh that means reloads at 5 s and 10 s,
        // and the repeated reports do not restart the timer.
        assertEquals(2, shadowOf(news).reloadInvocations)
        place("KioskNative", "placeWebWidgets", """[{"id":"news","url":"https://b.example.com/","x":10,"y":10,"w":100,"h":50}]""")
        shadowOf(news).webViewClient.onReceivedError(news, request("https://b.example.com/"), null)
        // The assertion message shows the URL that was actually loaded.
        assertTrue(shadowOf(news).lastLoadedUrl, shadowOf(news).lastLoadedUrl.contains("b.example.com"))

        // A cover-fit stream resized at the same URL is fitted to its new rectangle.
        fun stream(w: Int, h: Int) = place("KioskStreams", "placeStreams",
            """[{"id":"cam","url":"http://127.0.0.1:9/wall","x":0,"y":60,"w":$w,"h":$h,"fit":"cover"}]""")
        stream(200, 200)
        val cam = find(layer, VideoView::class.java).single()
        shadowOf(cam).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = 1920
            override fun getVideoHeight() = 1080
        })
        // Cover fit into a 200×200 box with 16:9 video widens the view by 1920/1080 ≈ 1.78 so the
        // video fills the square.
        assertEquals(1920f / 1080f, cam.scaleX, 0.01f)
        stream(320, 180)
        // A 320×180 box already has the video's 16:9 ratio, so no scaling is left.
        assertEquals(1f, cam.scaleX, 0.01f)

        place("KioskNative", "placeWebWidgets", "[]")
        place("KioskStreams", "placeStreams", "[]")
        // Empty lists remove every native widget, leaving only the main WebView.
        assertEquals(listOf(webView), find(layer, WebView::class.java))
        assertEquals(0, find(layer, VideoView::class.java).size)
    }

    @Test fun designerPagesOpenWithTheLocalSession() {
        // Twenty saved revisions of three widgets: the designer's address stays within NanoHTTPD's 8 KB head.
        val lobby = layout("lobby").apply {
            widgets = MutableList(3) { LayoutWidget(id = "news$it", settings = mapOf("url" to "https://news.example.com/today/$it")) }
            // Adds revisions 2 to 20 to the revision 1 snapshot, for twenty in all.
            for (r in 2..20) { revision = r; revisions.add(snapshot(0)) }
        }
        start { it.display.layouts.add(lobby) }
        fun open(extras: Intent.() -> Unit): String {
            val intent = Intent(app, LayoutDesignerActivity::class.java).apply(extras)
            val page = Robolectric.buildActivity(LayoutDesignerActivity::class.java, intent).setup().get()
            // Each designer page is a fresh activity, and the result is the URL its only WebView
            // was given.
            return shadowOf(find(page.window.decorView, WebView::class.java).single()).lastLoadedUrl
        }
        val designer = open { putExtra(LayoutDesignerActivity.EXTRA_LAYOUT_ID, "lobby") }
        assertTrue(designer.startsWith("http://127.0.0.1:8080/designer.html?w=") && "&layout=" in designer)
        // Fetched without a cookie, the designer page itself still answers 200.
        assertEquals(200, fetch(designer.removePrefix("http://127.0.0.1:8080")).code)
        assertEquals("http://127.0.0.1:8080/screens.html", open { putExtra(LayoutDesignerActivity.EXTRA_SHOW_LIBRARY, true) })
        assertEquals("http://127.0.0.1:8080/media.html", open { putExtra(LayoutDesignerActivity.EXTRA_PAGE, "media.html") })
        // The API refuses a request without a session. It accepts the cookie that the designer
        // activity left in CookieManager.
        assertEquals(401, fetch("/api/config").code)
        assertEquals(200, fetch("/api/config", CookieManager.getInstance().getCookie("http://127.0.0.1:8080")).code)
    }

    @Test fun placeholderUrlIsClearedAndTheStartUrlCheckIgnoresATrailingSlash() {
        ConfigStore.get(app).save(KioskConfig().apply { general.kioskUrl = "https://www.example.com/" }.toJson())
        // Drops the cached config so loadConfig reads the raw JSON saved just above.
        ConfigManager.invalidate()
        ConfigManager.loadConfig(app).let {
            assertEquals("", it.general.kioskUrl)
            assertTrue(it.display.layouts.isEmpty())
        }
        var current = "https://news.example.com/"
        var homeLoads = 0
        val reload = ReloadController(
            WebView(app), { ReloadSettings(intervalSeconds = 1, skipIfOnStartUrl = true) },
            { "https://news.example.com" }, { current }, { homeLoads++ }, {}, {},
        )
        // The start URL lacks the trailing slash that the current URL has. The first 1 s tick
        // loads nothing because of that. Once the current URL differs, the next tick calls the
        // counting lambda once.
        reload.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, homeLoads)
        current = "https://news.example.com/other"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, homeLoads)
        reload.stop()
    }

    /**
     * Depth-first, with a matching root listed before its descendants.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it), type) } } ?: emptyList())

    companion object {
        // Pages of the kiosk's own web service on port 8080.
        const val SETUP = "http://127.0.0.1:8080/setup.html"
        const val RENDERER = "http://127.0.0.1:8080/renderer.html"
    }
}
