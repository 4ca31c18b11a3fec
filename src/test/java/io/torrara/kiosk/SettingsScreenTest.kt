/*
 * Drives the settings screen and the activities it starts under Robolectric, and the same settings
 * through the web panel's schema and post routes. Every test starts on fresh stores. Rows are
 * found by the view tag holding their setting key, and tabs by a "tab:" tag. Results are checked
 * by reloading the saved configuration and by counting CONFIG_CHANGED broadcasts. Activities are
 * built through open so tearDown can destroy them all, and each web call signs in with a locally
 * issued session first.
 */
package io.torrara.kiosk

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.Display
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The settings screen, the web schema built from the same rows, and the screens settings start. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private val started = mutableListOf<ActivityController<*>>()

    @Before fun setUp() = freshStores()

    /** Destroyed after each test, or a later night-mode change would recreate them. */
    @After fun tearDown() = started.forEach { runCatching { it.destroy() } }

    /**
     * Builds the activity with the optional intent and brings it to resumed through setup,
     * recording the controller first so tearDown sees it.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).also { started += it }.setup()

    private fun settings(intent: Intent? = null) = open(SettingsActivity::class.java, intent).get()

    /**
     * Finds a view by its tag, which for a setting row is the dotted setting key. findViewWithTag
     * gives null when nothing matches, and the non-null View return then throws.
     */
    private fun Activity.row(key: String): View = window.decorView.findViewWithTag(key)

    /**
     * Tabs are rows too, tagged "tab:" plus their title.
     */
    private fun Activity.tab(title: String) = row("tab:$title").performClick()

    /**
     * Counts every CONFIG_CHANGED broadcast the application has sent since the test began, so a
     * test can tell how many saves were announced.
     */
    private fun changes() = shadowOf(app).broadcastIntents.count { it.action == "io.torrara.kiosk.CONFIG_CHANGED" }

    /**
     * Drops the cached configuration first so the value comes from the store, not from the copy
     * held in memory.
     */
    private fun saved(): KioskConfig {
        ConfigManager.invalidate()
        return ConfigManager.loadConfig(app)
    }

    @Test fun pinOpensSettingsWithItsFourTabs() {
        val main = open(MainActivity::class.java).get()
        // Five taps on the trigger bring up the PIN dialog.
        repeat(5) { main.findViewById<View>(R.id.adminTrigger).performClick() }
        val pin = ShadowDialog.getLatestDialog()
        // Buttons 1, 2, 3 and 4 are pressed in that order.
        listOf(R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4).forEach { pin.findViewById<View>(it).performClick() }
        // Robolectric only records the started intent, so the screen is built from it below to
        // prove it opens with its tabs.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        val screen = settings(started)
        listOf("General", "Display", "Content", "System").forEach { assertNotNull(screen.row("tab:$it")) }
    }

    @Test fun eachKindOfRowSavesAtOnceAndAnnouncesIt() {
        val screen = settings()
        (screen.row("general.reload.clearCache") as SwitchCompat).performClick()
        (screen.row("general.reload.idleSeconds") as EditText).apply {
            setText("45")
            // The Done action is sent to commit the typed number.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        (screen.row("general.reload.idleAction") as RadioGroup).findViewWithTag<View>("home").performClick()
        screen.tab("Display")
        // Time rows open a TimePickerDialog. 7:05 is confirmed and must show zero-padded as 07:05.
        screen.row("display.power.wakeAt").performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals("07:05", (screen.row("display.power.wakeAt") as TextView).text)
        // Four changes, one broadcast each: the switch, the number, the choice and the time.
        // Switching tabs announces nothing.
        assertEquals(4, changes())

        val config = saved()
        assertTrue(config.general.reload.clearCache)
        assertEquals(45, config.general.reload.idleSeconds)
        assertEquals(IdleAction.HOME, config.general.reload.idleAction)
        assertEquals("07:05", config.display.power.wakeAt)
    }

    @Test fun themeChoiceSwitchesTheNightMode() {
        val screen = settings()
        screen.tab("Display")
        (screen.row("display.themeMode") as RadioGroup).findViewWithTag<View>("light").performClick()
        // Choosing light sets AppCompat's default night mode to MODE_NIGHT_NO at once, besides
        // saving ThemeMode.LIGHT.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(ThemeMode.LIGHT, saved().display.themeMode)
    }

    @Test fun eachActionStartsWhatItSays() {
        // Adds an external presentation display named HDMI, so the Display tab offers a
        // design-layout row keyed with that name.
        val id = ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.TYPE_EXTERNAL)
        shadowOf(app.getSystemService(DisplayManager::class.java).getDisplay(id)).apply { setName("HDMI"); setFlags(Display.FLAG_PRESENTATION) }
        val screen = settings()
        val shadow = shadowOf(screen)
        // Clicks a row and returns the next intent the screen started. nextStartedActivity also
        // removes it, so each tap sees only its own intent.
        fun tap(key: String): Intent {
            screen.row(key).performClick()
            return shadow.nextStartedActivity
        }
        fun activity(key: String) = tap(key).component?.className
        fun page(key: String) = tap(key).getStringExtra(LayoutDesignerActivity.EXTRA_PAGE)

        assertEquals(Settings.Panel.ACTION_WIFI, tap("action.network.wifi").action)
        screen.tab("System")
        // Remote management opens the panel over http at the device's own address on port 8080.
        assertEquals("http://${DeviceController.getDeviceStatus(app).ipAddress}:8080", tap("action.remote_management").dataString)
        assertEquals(AppDrawerActivity::class.java.name, activity("action.app_drawer"))
        assertEquals(PermissionActivity::class.java.name, activity("action.grant_permissions"))
        assertEquals(AllowedAppsActivity::class.java.name, activity("action.allowed_apps"))
        assertEquals(Settings.ACTION_HOME_SETTINGS, tap("action.set_as_home_app").action)
        assertEquals(Settings.ACTION_HOME_SETTINGS, tap("action.change_launcher").action)
        // Export asks the system picker to create a document, suggesting this exact file name.
        tap("action.export_settings").let {
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, it.action)
            assertEquals("torrara-kiosk-Kiosk-Display.json", it.getStringExtra(Intent.EXTRA_TITLE))
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, tap("action.import_settings").action)

        screen.tab("Display")
        assertTrue(tap("action.screens_and_layouts").getBooleanExtra(LayoutDesignerActivity.EXTRA_SHOW_LIBRARY, false))
        assertEquals("schedule.html", page("action.schedule"))
        assertEquals("media.html", page("action.media"))
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, tap("action.device_admin").action)
        assertEquals("HDMI", tap("action.design_layout.HDMI").getStringExtra(LayoutDesignerActivity.EXTRA_DISPLAY_KEY))
        // Waking the screen starts no activity, so it is checked as the last broadcast sent.
        screen.row("action.wakeScreen").performClick()
        assertEquals("io.torrara.kiosk.WAKE_SCREEN", shadowOf(app).broadcastIntents.last().action)
    }

    /**
     * Exports to a document, turns clearCache on, then imports the same bytes. The setting must
     * come back off both in the store and on the switch.
     */
    @Test fun exportThenImportThroughThePickerRestoresASetting() {
        // The picker hands back a document the resolver writes and reads.
        val document = Uri.parse("content://documents/backup.json")
        val file = ByteArrayOutputStream()
        // Writes to the document land in this buffer, which later becomes the import's input.
        shadowOf(app.contentResolver).registerOutputStream(document, file)
        val screen = settings()
        screen.tab("System")
        screen.row("action.export_settings").performClick()
        // Hands the picker's result back to the screen with the chosen document as its data. This
        // is what makes the screen write the backup.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(document))
        assertTrue(file.toString().contains("\"backupVersion\""))
        shadowOf(app.contentResolver).registerInputStream(document, ByteArrayInputStream(file.toByteArray()))

        screen.tab("General")
        (screen.row("general.reload.clearCache") as SwitchCompat).performClick()
        // clearCache starts off, so one click turns it on.
        assertTrue(saved().general.reload.clearCache)

        screen.tab("System")
        screen.row("action.import_settings").performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(document))
        assertFalse(saved().general.reload.clearCache)
        screen.tab("General")
        // The switch must show the imported value, not the earlier click.
        assertFalse((screen.row("general.reload.clearCache") as SwitchCompat).isChecked)
    }

    /**
     * Opens a Panel, signs it in with a session the server issues locally, and sends the request,
     * with a body when one is given. Returns the status and text, and the panel is closed after
     * each call.
     */
    private fun web(path: String, body: String? = null): Pair<Int, String> = Panel(app).use { panel ->
        panel.cookie = "session_token=${panel.server.issueLocalSession()}"
        panel.call(path, body).let { it.code to it.text }
    }

    @Test fun schemaListsRowsWithValuesAndNoSecret() {
        // A password and a title are saved first, so the schema must show one value and hide the
        // other.
        ConfigManager.update(app) { it.admin.webPassword = "hunter22"; it.general.kioskTitle = "Lobby" }
        val (code, body) = web("/api/settings/schema")
        assertEquals(200, code)
        // Flattens tabs into sections into rows, and indexes the rows by their key.
        val rows = JsonParser.parseString(body).asJsonObject["tabs"].asJsonArray
            .flatMap { it.asJsonObject["sections"].asJsonArray }.flatMap { it.asJsonObject["rows"].asJsonArray }
            .associateBy { it.asJsonObject["key"].asString }.mapValues { it.value.asJsonObject }
        assertEquals("Lobby", rows.getValue("general.kioskTitle")["value"].asString)
        assertEquals("choice", rows.getValue("display.themeMode")["kind"].asString)
        assertEquals(3, rows.getValue("display.themeMode")["options"].asJsonArray.size())
        // Gson's get gives null only when the member is absent, so secret rows carry no value
        // field at all, not even a JSON null.
        assertNull(rows.getValue("admin.webPassword")["value"])
        assertNull(rows.getValue("admin.adminPin")["value"])
        // Neither the password just set nor 1234 may appear anywhere in the body.
        assertFalse(body.contains("hunter22") || body.contains("1234"))
    }

    @Test fun postingSettingsAppliesKnownKeysOnly() {
        // The body holds one known key, one unknown key and an empty password. The known key is
        // applied, the unknown one is skipped, and the empty password leaves the stored one in
        // place.
        val (code, _) = web("/api/settings", """{"general.reload.clearCookies": true, "no.such.key": 1, "admin.webPassword": ""}""")
        assertEquals(200, code)
        assertTrue(saved().general.reload.clearCookies)
        assertFalse(saved().admin.webPassword.isEmpty())
        // A body with no known key at all is rejected with 400.
        assertEquals(400, web("/api/settings", """{"no.such.key": 1}""").first)
    }

    @Test fun postedThemeSwitchesTheNightMode() {
        web("/api/settings", """{"display.themeMode": "light"}""")
        // A theme posted over the web reaches the night mode through the main looper, so the
        // looper is drained before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test fun permissionScreenAsksOnlyForWhatIsMissing() {
        // Camera is already granted, so only the other three permissions should be requested, in
        // this order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = open(PermissionActivity::class.java).get()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT),
            asked.requestedPermissions.toList(),
        )
        // All three are denied, and the screen still goes on to the overlay permission settings
        // and finishes.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        // Drains every intent the screen started, since the overlay one need not come first.
        val opened = generateSequence { shadowOf(screen).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in opened)
        assertTrue(screen.isFinishing)
    }

    /**
     * Registers a launcher activity for the package, so the package manager reports it as an
     * installed app.
     */
    private fun install(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test fun appDrawerListsOnlyAllowedAppsAndLaunchesTheTappedOne() {
        install("com.example.allowed")
        install("com.example.other")
        ConfigManager.update(app) { it.admin.lockdown.allowedApps.add("com.example.allowed") }
        val drawer = open(AppDrawerActivity::class.java).get()
        // The app not on the allowed list has no view tagged with its package.
        assertNull(drawer.window.decorView.findViewWithTag("com.example.other"))
        drawer.row("com.example.allowed").performClick()
        assertEquals("com.example.allowed", shadowOf(drawer).nextStartedActivity.component?.packageName)
    }

    @Test fun allowedAppsScreenPersistsAToggle() {
        install("com.example.allowed")
        val screen = open(AllowedAppsActivity::class.java)
        screen.get().findViewById<View>(R.id.appSwitch).performClick()
        // Pausing the screen is the point by which the toggle must be saved, with exactly one
        // change announced.
        screen.pause()
        assertEquals(listOf("com.example.allowed"), saved().admin.lockdown.allowedApps)
        assertEquals(1, changes())
    }
}
