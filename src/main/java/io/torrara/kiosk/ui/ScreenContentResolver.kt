package io.torrara.kiosk.ui

import io.torrara.kiosk.ExternalDisplaySettings
import io.torrara.kiosk.KioskConfig
import io.torrara.kiosk.ScreenLayout
import io.torrara.kiosk.schedule.ScheduleSlot
import io.torrara.kiosk.schedule.ScreenSchedule
import java.net.URLEncoder
import java.util.Calendar

/**
 * Decides what each screen shows: the layout its schedule or assignment names, in its
 * published revision, rendered by the local server's renderer page.
 */
object ScreenContentResolver {

    private const val RENDERER = "http://127.0.0.1:8080/renderer.html"

    /** The built-in display: its layout, or the setup page. */
    fun forPrimary(
        config: KioskConfig,
        slots: List<ScheduleSlot> = emptyList(),
        now: Calendar = Calendar.getInstance(),
    ): ScreenContent {
        val layout = published(config, scheduledLayout(slots, "", config.display.primaryLayoutId, now))
            ?: return ScreenContent.Setup
        return ScreenContent.Layout(RENDERER, layout)
    }

    /**
     * An external display: its own layout, else the built-in display's content when it
     * mirrors it, else its own URL as a plain page; Setup leaves it idle.
     */
    fun forExternal(
        config: KioskConfig,
        ext: ExternalDisplaySettings,
        slots: List<ScheduleSlot> = emptyList(),
        now: Calendar = Calendar.getInstance(),
    ): ScreenContent {
        published(config, scheduledLayout(slots, ext.displayKey, ext.layoutId, now))?.let {
            return ScreenContent.Layout("$RENDERER?screen=${URLEncoder.encode(ext.displayKey, "UTF-8")}", it)
        }
        return when {
            ext.mirrorPrimary -> forPrimary(config, slots, now)
            ext.url.isNotBlank() -> ScreenContent.Tour(ext.url)
            else -> ScreenContent.Setup
        }
    }

    /** The layout id the screen's schedule names now, else its assigned [defaultLayoutId]. */
    fun scheduledLayout(slots: List<ScheduleSlot>, screenKey: String, defaultLayoutId: String, now: Calendar): String =
        activeSlot(slots, screenKey, now)?.layoutId ?: defaultLayoutId

    /** The schedule slot that wins on the screen now, or null. */
    fun activeSlot(slots: List<ScheduleSlot>, screenKey: String, now: Calendar): ScheduleSlot? =
        ScreenSchedule.winning(
            slots, screenKey,
            ScreenSchedule.minutesOf(now), ScreenSchedule.weekdayOf(now), ScreenSchedule.dateOf(now),
        )

    /** The published revision of the layout [id]; null when it has none. */
    private fun published(config: KioskConfig, id: String): ScreenLayout? =
        config.display.layouts.firstOrNull { it.id == id }
            ?.let { layout -> layout.publishedRevisionOrNull()?.asLayout(layout.id, layout.name) }
}
