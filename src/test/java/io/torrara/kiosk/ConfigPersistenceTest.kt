package io.torrara.kiosk

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigPersistenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = freshStores()

    @Test fun savedConfigIsReadBackFromTheDatabase() {
        ConfigManager.update(context) {
            it.general.kioskTitle = "Lobby"
            it.pageContent.blockedUrls = "*.example.org"
            it.display.screenSaver.type = ScreenSaverType.URL
        }
        ConfigManager.invalidate()
        val loaded = ConfigManager.loadConfig(context)
        assertEquals("Lobby", loaded.general.kioskTitle)
        assertEquals("*.example.org", loaded.pageContent.blockedUrls)
        assertEquals(ScreenSaverType.URL, loaded.display.screenSaver.type)
    }

    @Test fun unreadableNewestDocumentFallsBackToHistory() {
        ConfigManager.update(context) { it.general.kioskTitle = "Good" }
        ConfigStore.get(context).save("{ not json")
        ConfigManager.invalidate()
        assertEquals("Good", ConfigManager.loadConfig(context).general.kioskTitle)
    }
}
