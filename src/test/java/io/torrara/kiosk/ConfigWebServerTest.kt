package io.torrara.kiosk

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The web server's own jobs, called over HTTP as the web panel calls them. */
@RunWith(RobolectricTestRunner::class)
class ConfigWebServerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel

    @Before fun setUp() {
        freshStores()
        panel = Panel(context)
    }

    @After fun tearDown() = panel.close()

    /** Moves the server's record of failed logins, or its sessions, back in time. */
    @Suppress("UNCHECKED_CAST")
    private fun age(field: String, ms: Long) {
        val map = ConfigWebServer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(panel.server)
        when (field) {
            "failures" -> (map as Map<String, MutableList<Long>>).values.forEach { list -> list.replaceAll { it - ms } }
            else -> (map as MutableMap<String, Long>).replaceAll { _, at -> at - ms }
        }
    }

    private fun broadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents

    @Test fun signInOpensASessionAndRepeatedFailuresWaitLongerEachTime() {
        ConfigManager.update(context) { it.admin.webPassword = "correct-horse" }
        assertEquals(401, panel.call("/api/config").code)
        repeat(5) { assertEquals(401, panel.login("admin", "wrong").code) }
        val locked = panel.login("admin", "correct-horse")
        assertEquals(403, locked.code)
        assertTrue(locked.header("Retry-After")!!.toInt() in 55..60)
        age("failures", 61_000)
        // The refused attempt's unread body must not spoil the next request.
        assertEquals(401, panel.login("admin", "wrong").code)
        assertTrue(panel.login("admin", "wrong").header("Retry-After")!!.toInt() in 115..120)
        age("failures", 121_000)
        assertEquals(401, panel.login("other", "correct-horse").code)
        age("failures", 241_000)

        panel.signIn(context)
        assertTrue(panel.cookie!!.startsWith("session_token="))
        assertEquals(200, panel.call("/api/config").code)
        // A POST naming another origin is refused; this device's own origin is not.
        val post = "POST /api/reload HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ${panel.cookie}\r\nContent-Length: 0\r\n"
        assertTrue(panel.raw(post + "Origin: http://evil.example\r\n\r\n").startsWith("HTTP/1.1 403"))
        assertTrue(panel.raw(post + "Origin: http://127.0.0.1:8080\r\n\r\n").startsWith("HTTP/1.1 200"))
        age("sessions", 31 * 60_000L)
        assertEquals(401, panel.call("/api/config").code)

        panel.signIn(context)
        assertTrue(panel.call("/api/logout", "").header("Set-Cookie")!!.contains("Max-Age=0"))
        assertEquals(401, panel.call("/api/config").code)
    }

    @Test fun onlyThePublicEndpointsAnswerWithoutASession() {
        ConfigManager.update(context) { it.admin.deviceName = "Foyer" }
        assertTrue(panel.call("/").text.contains("/api/login"))
        assertEquals("Foyer", panel.call("/api/identity").json["deviceName"].asString)
        assertEquals(200, panel.call("/api/render").code)
        // The public assets are PanelPagesTest's.
        for (path in listOf("/dashboard.html", "/api/config", "/api/status", "/api/screens", "/api/schedule", "/api/sites", "/api/apps", "/api/unknown")) {
            assertEquals(path, 401, panel.call(path).code)
        }
        assertEquals(401, panel.call("/api/layout", """{"layout":{"name":"x"}}""").code)
    }

    @Test fun configIsHandedOutWithoutSecretsAndSavedKeepingThem() {
        ConfigManager.update(context) {
            it.admin.adminPin = "8642"
            it.media.connectors += StorageConnector(id = "nas", password = "nas-secret")
        }
        panel.signIn(context)
        val sent = panel.call("/api/config")
        for (secret in listOf("correct-horse", "8642", "nas-secret")) assertFalse(secret, sent.text.contains(secret))

        val edited = sent.json.apply {
            getAsJsonObject("general").addProperty("kioskTitle", "Hall")
            getAsJsonObject("admin").addProperty("adminPin", "")
        }
        assertEquals(200, panel.call("/api/config", edited.toString()).code)
        ConfigManager.invalidate()
        ConfigManager.loadConfig(context).let {
            assertEquals("Hall", it.general.kioskTitle)
            assertEquals("correct-horse", it.admin.webPassword)
            assertEquals("8642", it.admin.adminPin)
            assertEquals("nas-secret", it.media.connectors.single().password)
        }
        assertEquals(400, panel.call("/api/config", "{ not json").code)
        assertTrue(broadcasts().any { it.action == "io.torrara.kiosk.CONFIG_CHANGED" })
    }

    private fun widget(text: String, visible: Boolean = true) =
        """{"id":"w1","type":"text","x":0,"y":0,"w":6,"h":4,"visible":$visible,"settings":{"text":"$text"}}"""

    private fun save(text: String, extra: String = "", visible: Boolean = true) = panel.call(
        "/api/layout", """{"layout":{"id":"lobby","name":"Lobby","widgets":[${widget(text, visible)}]$extra}}""",
    ).json

    private fun stored() = ConfigManager.loadConfig(context).display.layouts.single { it.id == "lobby" }

    @Test fun layoutSavesKeepTheServersRevisionHistory() {
        panel.signIn(context)
        save("one").let { assertTrue(it["created"].asBoolean); assertEquals(1, it["revision"].asInt) }
        save("one").let { assertFalse(it["created"].asBoolean); assertEquals(1, it["revision"].asInt) }
        // A tampered counter and history from the client are ignored.
        assertEquals(2, save("two", ""","revision":9,"revisions":[],"publishedRevision":5""")["revision"].asInt)
        assertEquals(0, stored().publishedRevision)

        // Editing from an older version records which one, and saving that again unchanged adds nothing.
        assertEquals(1, panel.call("/api/layout/revert", """{"id":"lobby","revision":1}""").json["revision"].asInt)
        assertEquals("one", stored().widgets.single().settings["text"])
        assertEquals(3, save("three")["revision"].asInt)
        assertEquals(1, stored().revisions.first().basedOn)
        assertFalse(save("three")["created"].asBoolean)

        // Pruning keeps the published revision, however old.
        assertTrue(panel.call("/api/layout/publish", """{"id":"lobby","revision":3}""").json["success"].asBoolean)
        for (i in 4..25) save("v$i")
        stored().let { layout ->
            assertEquals(ScreenLayout.MAX_REVISIONS, layout.revisions.size)
            assertEquals((25 downTo 7).toList() + 3, layout.revisions.map { it.revision })
        }
        val invalid = panel.call("/api/layout", """{"layout":{"name":"Bad","variables":{"1st":"x"}}}""")
        assertEquals(400, invalid.code)
        assertTrue(invalid.json["error"].asString.contains("\"1st\" is not a usable variable name"))
    }

    @Test fun layoutsAreAttachedPublishedRenderedAndDeleted() {
        ConfigManager.update(context) { it.display.externalDisplays += ExternalDisplaySettings(displayKey = "hdmi", label = "Window") }
        panel.signIn(context)
        save("one") // without attachTo the screens stay as they are
        assertEquals("", ConfigManager.loadConfig(context).display.primaryLayoutId)
        panel.call("/api/layout", """{"layout":{"id":"lobby","name":"Lobby","widgets":[${widget("one")}]},"attachTo":["", "hdmi"]}""")
        ConfigManager.loadConfig(context).display.let {
            assertEquals("lobby", it.primaryLayoutId)
            assertEquals("lobby", it.externalDisplays.single().layoutId)
        }
        panel.call("/api/layout", """{"layout":{"id":"lobby","name":"Lobby","widgets":[${widget("one")}]},"attachTo":["hdmi"]}""")
        assertEquals("", ConfigManager.loadConfig(context).display.primaryLayoutId)

        assertFalse(panel.call("/api/render?screen=hdmi").json.has("layout"))
        val publish = { revision: Int -> panel.call("/api/layout/publish", """{"id":"lobby","revision":$revision}""").json }
        assertEquals("Version 7 has not been saved", publish(7)["error"].asString)
        assertTrue(publish(1)["success"].asBoolean)
        save("two", visible = false)
        assertEquals("Version 2 has no visible widgets", publish(2)["error"].asString)
        panel.call("/api/render?screen=hdmi").json.getAsJsonObject("layout").let {
            assertEquals(1, it["revision"].asInt)
            assertTrue(it.toString().contains("\"text\":\"one\""))
        }
        assertEquals(404, panel.call("/api/render?screen=nowhere").code)

        val screens = panel.call("/api/screens").json
        assertEquals(listOf("", "hdmi"), screens.getAsJsonArray("screens").map { it.asJsonObject["key"].asString })
        assertEquals("lobby", screens.getAsJsonArray("layouts")[0].asJsonObject["id"].asString)
        assertEquals(200, panel.call("/api/screens/assign", """{"screenKey":"","layoutId":"lobby"}""").code)
        assertEquals(400, panel.call("/api/screens/assign", """{"screenKey":"attic","layoutId":"lobby"}""").code)
        assertEquals("lobby", ConfigManager.loadConfig(context).display.primaryLayoutId)

        assertEquals(200, panel.call("/api/layout/delete", """{"id":"lobby"}""").code)
        ConfigManager.loadConfig(context).display.let {
            assertTrue(it.layouts.isEmpty())
            assertEquals("", it.primaryLayoutId)
            assertEquals("", it.externalDisplays.single().layoutId)
        }
    }

    @Test fun deviceCommandsReachTheMainScreenAsItsBroadcasts() {
        panel.signIn(context)
        assertEquals(ConfigManager.loadConfig(context).admin.deviceName, panel.call("/api/status").json["deviceName"].asString)
        for ((path, action) in listOf("/api/reload" to "RELOAD_PAGE", "/api/sleep" to "SLEEP_DEVICE",
            "/api/permissions/request" to "REQUEST_PERMISSIONS", "/api/wake" to "WAKE_SCREEN")) {
            assertTrue(panel.call(path, "").json["success"].asBoolean)
            assertEquals("io.torrara.kiosk.$action", broadcasts().last().action)
        }
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        fun hhmm(m: Int) = "%02d:%02d".format((m + 1440) % 1440 / 60, (m + 1440) % 60)
        ConfigManager.update(context) { it.display.power.sleepAt = hhmm(now - 5); it.display.power.wakeAt = hhmm(now + 5) }
        assertTrue(panel.call("/api/wake", "").json["error"].asString.contains("off hours"))
        ConfigManager.update(context) { it.display.power.allowWake = false }
        assertTrue(panel.call("/api/wake", "").json["error"].asString.contains("not allowed"))

        val appOps = context.getSystemService(AppOpsManager::class.java)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(403, panel.call("/api/brightness", """{"brightness":90}""").code)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(200, panel.call("/api/brightness", """{"brightness":90}""").code)
        assertEquals(90, broadcasts().last().getIntExtra("brightness", 0))
        assertEquals(90, ConfigManager.loadConfig(context).brightness)

        assertTrue(panel.call("/api/apps").text.startsWith("["))
        panel.call("/api/apps/launch", """{"packageName":"org.example.player"}""")
        broadcasts().last().let {
            assertEquals("io.torrara.kiosk.LAUNCH_APP", it.action)
            assertEquals("org.example.player", it.getStringExtra("packageName"))
        }
    }
}
