/*
 * Exercises MediaLibrary as its consumers use it. The image screen saver cycles through the
 * library's images, or shows the media-missing overlay when there are none. ConfigBackup exports
 * configuration, media and schedule slots and restores them onto an empty store. png builds small
 * distinct images, which MediaApiTest also uses.
 */
package io.torrara.kiosk.media

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.torrara.kiosk.ConfigBackup
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.KioskConfig
import io.torrara.kiosk.R
import io.torrara.kiosk.ScreenSaverActivity
import io.torrara.kiosk.ScreenSaverType
import io.torrara.kiosk.freshStores
import io.torrara.kiosk.schedule.ScheduleSlot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** A small PNG whose content differs with [rgb]. */
fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also {
    // Only pixel 0,0 takes the colour, which is enough to make the bytes differ between calls.
    ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", it)
}.toByteArray()

/** The library as the screen saver and the configuration backup use it. */
@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStores()

    // Adds straight through MediaLibrary with an empty second argument, and returns the new item's
    // id.
    private fun add(name: String, bytes: ByteArray) =
        MediaLibrary.add(context, name, "", ByteArrayInputStream(bytes)).id

    private fun startScreenSaver(): ScreenSaverActivity {
        // An image screen saver with a five-second slide delay, handed over as JSON in the config
        // extra.
        val config = KioskConfig().apply {
            display.screenSaver.type = ScreenSaverType.IMAGE
            display.screenSaver.slideDelaySeconds = 5
        }
        val intent = Intent(context, ScreenSaverActivity::class.java).putExtra("config", config.toJson())
        return Robolectric.buildActivity(ScreenSaverActivity::class.java, intent).setup().get()
    }

    @Test
    fun screenSaverShowsTheLibraryImagesInTurn() {
        val ids = setOf(add("one.png", png(0x111111)), add("two.png", png(0x222222)))
        // A text file is in the library too, and must not be shown.
        add("readme.txt", "not an image".toByteArray())
        val activity = startScreenSaver()
        val image = activity.findViewById<ImageView>(R.id.screensaverImage)
        // Names the file the current bitmap was decoded from. The test expects that name to be the
        // item id.
        fun shown() = File(shadowOf((image.drawable as BitmapDrawable).bitmap).createdFromPath).nameWithoutExtension

        val first = shown()
        // Advancing the main looper by the slide delay moves on to the next image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Either order is accepted, but both images must have been shown.
        assertEquals(ids, setOf(first, shown()))
    }

    @Test
    fun screenSaverWithNoImagesShowsTheMediaMissingOverlay() {
        val activity = startScreenSaver()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offlineOverlay).visibility)
        assertEquals(
            context.getString(R.string.offline_subtitle_media),
            activity.findViewById<TextView>(R.id.offlineSubtitle).text.toString(),
        )
    }

    @Test
    fun backupImportedOnAFreshStoreRestoresConfigMediaAndSchedule() {
        ConfigManager.update(context) { it.admin.deviceName = "Lobby panel" }
        // Stored with a folder and tags, so the restore can be checked field by field.
        val id = MediaLibrary.add(context, "map.png", "", ByteArrayInputStream(png(0x654321)), "floors", "maps").id
        ConfigStore.get(context).slotPut(ScheduleSlot(id = "s1", screenKey = "main", layoutId = "l1", startMinute = 60, endMinute = 120))
        val backup = ConfigBackup.export(context)

        // Dropping the stores and deleting the database leaves nothing, as on a new device.
        freshStores()
        context.deleteDatabase("torrara_config.db")
        assertTrue(MediaLibrary.list(context).isEmpty())

        ConfigBackup.import(context, backup)
        assertEquals("Lobby panel", ConfigManager.loadConfig(context).admin.deviceName)
        val item = MediaLibrary.find(context, id)!!
        assertEquals(listOf("map.png", "floors", "maps"), listOf(item.name, item.folder, item.tags))
        // The schedule slot comes back with the same id.
        assertEquals(listOf("s1"), ConfigStore.get(context).slotsAll().map { it.id })

        // A bare configuration, with no envelope around it, is taken as it is.
        ConfigBackup.import(context, """{"admin":{"deviceName":"Old panel"}}""")
        assertEquals("Old panel", ConfigManager.loadConfig(context).admin.deviceName)
    }
}
