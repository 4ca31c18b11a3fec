/*
 * Tests the kiosk's schedule HTTP endpoints against a fresh configuration with one layout and one
 * external screen, making real calls through a signed-in panel. One test checks how a slot is
 * validated and normalised, the broadcast a save sends, the listing, and which layout is on now.
 * The other copies a screen's week in add and replace modes, then deletes slots. Each test depends
 * on the state built in setUp.
 */
package io.torrara.kiosk.schedule

import android.content.Context
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ExternalDisplaySettings
import io.torrara.kiosk.Panel
import io.torrara.kiosk.ScreenLayout
import io.torrara.kiosk.freshStores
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

/** The schedule endpoints, called through the web server as the schedule page calls them. */
@RunWith(RobolectricTestRunner::class)
class ScheduleApiTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: Panel

    @Before fun setUp() {
        // Clears stored state first, so slots saved by one test never show up in another.
        freshStores()
        ConfigManager.update(context) {
            it.display.layouts += ScreenLayout(id = "morning", name = "Morning")
            // The hall screen's own layout id, idle, is not among the configured layouts, yet it
            // is what the now endpoint reports while hall has no slots.
            it.display.externalDisplays += ExternalDisplaySettings(displayKey = "hall", label = "Hall", layoutId = "idle")
        }
        panel = Panel(context).signIn(context)
    }

    /**
     * Closes the signed-in panel made in setUp.
     */
    @After fun tearDown() = panel.close()

    private fun slot(json: String) = panel.call("/api/schedule/slot", json)
    private fun slots(screen: String) = panel.call("/api/schedule?screen=$screen").json.getAsJsonArray("slots")

    @Test fun slotsAreSavedUnderTheServersRulesAndDecideWhatIsOnNow() {
        assertEquals("A slot needs a layout", slot("""{"startMinute":60,"endMinute":120}""").json["error"].asString)
        // A slot whose start equals its end covers no time and is rejected.
        assertEquals(400, slot("""{"layoutId":"morning","startMinute":60,"endMinute":60}""").code)
        // A negative day mask is refused with the days message, not with a bad-range error.
        assertEquals("A slot needs at least one day", slot("""{"layoutId":"morning","endMinute":60,"daysMask":-3}""").json["error"].asString)
        assertEquals(400, slot("{ not json").code)

        val before = System.currentTimeMillis()
        // Out-of-range fields are stored clamped: start -30 becomes 0, end 5000 becomes 1440, and
        // mask 1023 keeps only its low seven bits, giving 127. The client's updatedAt of 7 is
        // replaced by the server's clock.
        val saved = slot("""{"layoutId":"morning","label":"All day","startMinute":-30,"endMinute":5000,"daysMask":1023,"updatedAt":7}""")
            .json.getAsJsonObject("slot")
        assertEquals(0, saved["startMinute"].asInt)
        assertEquals(1440, saved["endMinute"].asInt)
        assertEquals(127, saved["daysMask"].asInt)
        assertTrue(saved["id"].asString.startsWith("sl-"))
        assertTrue(saved["updatedAt"].asLong >= before)
        // Saving sends a SCHEDULE_CHANGED broadcast aimed at this app's own package.
        shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().let {
            assertEquals("io.torrara.kiosk.SCHEDULE_CHANGED", it.action)
            assertEquals(context.packageName, it.`package`)
        }

        val listed = panel.call("/api/schedule?screen=").json
        // The listing returns the default screen, keyed by the empty string, followed by hall.
        assertEquals(listOf("", "hall"), listed.getAsJsonArray("screens").map { it.asJsonObject["key"].asString })
        assertEquals("morning", listed.getAsJsonArray("layouts")[0].asJsonObject["id"].asString)
        assertEquals(1, listed.getAsJsonArray("slots").size())
        assertEquals(0, slots("hall").size())

        panel.call("/api/schedule/now").json.let {
            assertEquals("morning", it["layoutId"].asString)
            assertEquals("Morning", it["layoutName"].asString)
            assertEquals(saved["id"].asString, it["slotId"].asString)
            // The slot ends at minute 1440, so it runs until midnight, shown as 00:00.
            assertEquals("00:00", it["until"].asString)
        }
        // An unscheduled screen shows its own layout.
        panel.call("/api/schedule/now?screen=hall").json.let {
            assertEquals("idle", it["layoutId"].asString)
            assertFalse(it["scheduled"].asBoolean)
        }
    }

    @Test fun aWeekIsCopiedAddingOrReplacingAndSlotsAreDeleted() {
        slot("""{"layoutId":"morning","startMinute":480,"endMinute":720}""")
        slot("""{"layoutId":"morning","startMinute":720,"endMinute":900,"daysMask":31}""")
        val copy = { replace: Boolean -> panel.call("/api/schedule/copy", """{"fromScreen":"","toScreen":"hall","replace":$replace}""").json }
        // Both source slots are copied, whatever their day masks.
        assertEquals(2, copy(false)["copied"].asInt)
        Thread.sleep(2)
        copy(false)
        // Copying without replace adds to the target, so two copies leave four slots.
        assertEquals(4, slots("hall").size())
        copy(true)
        // Replace clears hall's slots first, leaving one copy of each source slot, and the source
        // screen is left unchanged.
        assertEquals(listOf(480, 720), slots("hall").map { it.asJsonObject["startMinute"].asInt }.sorted())
        assertEquals(2, slots("").size())
        assertEquals(400, panel.call("/api/schedule/copy", """{"fromScreen":"hall","toScreen":"hall"}""").code)

        val id = slots("hall")[0].asJsonObject["id"].asString
        assertTrue(panel.call("/api/schedule/slot/delete", """{"id":"$id"}""").json["success"].asBoolean)
        // Deleting an id that is already gone reports failure, not an error status.
        assertFalse(panel.call("/api/schedule/slot/delete", """{"id":"$id"}""").json["success"].asBoolean)
        assertEquals(400, panel.call("/api/schedule/slot/delete", "{}").code)
        assertEquals(1, slots("hall").size())
    }
}
