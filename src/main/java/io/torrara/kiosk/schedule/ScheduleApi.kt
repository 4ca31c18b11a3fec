/*
 * Serves the kiosk's schedule admin requests over NanoHTTPD, each handler reading query parameters
 * or a JSON body and answering with JSON built by ok or fail. Slots are read and written through
 * ConfigStore, while screen names, default layouts and layout names come from the config loaded by
 * ConfigManager. save, delete and copy write to the store first and then send a change broadcast;
 * delete broadcasts only when a slot was actually removed. now passes the current time and the
 * screen's default layout to ScreenSchedule.decide.
 */
package io.torrara.kiosk.schedule

import android.content.Context
import android.content.Intent

import com.google.gson.Gson

import fi.iki.elonen.NanoHTTPD

import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.RequestBody

import java.io.IOException
import java.util.Calendar

/**
 * The scheduling admin endpoints: listing, saving, deleting and copying
 * slots, plus a "what's playing right now" preview.
 *
 * A slot here is one row of a screen's weekly programme; see [ScheduleSlot] for
 * what a row can answer for.
 */
internal object ScheduleApi {

    /**
     * list, now and the other handlers read slots through this helper; copy reads the store
     * directly after its optional delete.
     */
    fun slots(context: Context): List<ScheduleSlot> =
        ConfigStore.get(context).slotsAll()

    fun list(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val config = ConfigManager.loadConfig(context)
        // Without a screen parameter every slot is listed; screen= with an empty value keeps only
        // built-in display slots, whose key is "".
        val screenFilter = session.parameters["screen"]?.firstOrNull()
        var all = slots(context)
        if (screenFilter != null) all = all.filter { it.screenKey == screenFilter }
        // Screens the operator can schedule: the built-in panel plus every
        // configured external display.
        val screens = buildList {
            // The empty key is how the built-in display is addressed here, in now and in slot
            // screenKey values.
            add(mapOf("key" to "", "label" to "Built-in display",
                "defaultLayoutId" to config.display.primaryLayoutId))
            for (ext in config.display.externalDisplays) {
                // A blank label falls back to the display key, so every screen entry shows some
                // name.
                val label = ext.label.ifBlank { ext.displayKey }
                add(mapOf("key" to ext.displayKey, "label" to label,
                    "defaultLayoutId" to ext.layoutId))
            }
        }
        val layoutsList = config.display.layouts.map {
            // A layout counts as published once it has a published revision.
            mapOf("id" to it.id, "name" to it.name, "published" to (it.publishedRevision > 0))
        }
        return ok(mapOf("slots" to all, "screens" to screens, "layouts" to layoutsList))
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun save(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val text = RequestBody.text(session)
        // A Gson parse error becomes null and is answered with "Malformed slot", not with an
        // exception.
        val slot = runCatching {
            Gson().fromJson(text, ScheduleSlot::class.java)
        }.getOrNull()
        if (slot == null) return fail("Malformed slot")
        if (slot.layoutId.isBlank()) return fail("A slot needs a layout")
        // Equality is tested on the raw values before clamping, and an end earlier than the start
        // is not rejected here.
        if (slot.startMinute == slot.endMinute) {
            return fail("A slot needs a length — its start and end are the same time")
        }
        // Start stays within 0..1439, and end may reach 1440 so a slot can run to midnight; for
        // example, an end of 2000 is stored as 1440.
        slot.startMinute = slot.startMinute.coerceIn(0, 1439)
        slot.endMinute = slot.endMinute.coerceIn(0, 1440)
        // The mask keeps seven low bits; 0xFF becomes 0x7F and any negative mask becomes 0, which
        // the next line rejects.
        slot.daysMask = slot.daysMask.coerceIn(0, 0x7F)
        if (slot.daysMask == 0) return fail("A slot needs at least one day")
        // A client-supplied id is kept, and only a blank one gets a fresh "sl-" plus the
        // millisecond time.
        if (slot.id.isBlank()) slot.id = "sl-" + System.currentTimeMillis()
        slot.updatedAt = System.currentTimeMillis()
        ConfigStore.get(context).slotPut(slot)
        notifyChanged(context)
        return ok(mapOf("success" to true, "slot" to slot))
    }

    @Throws(NanoHTTPD.ResponseException::class, IOException::class)
    fun delete(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val data = RequestBody.parse(session)
        // The JSON body is read from the postData entry; a missing entry, bad JSON or missing id
        // all end up as "", which is rejected below.
        val id = data["postData"]?.let {
            runCatching {
                Gson().fromJson(it, Map::class.java)["id"]?.toString()
            }.getOrNull()
        }.orEmpty()
        if (id.isBlank()) return fail("No slot given")
        val removed = ConfigStore.get(context).slotDelete(id)
        if (removed) notifyChanged(context)
        return ok(mapOf("success" to removed))
    }

    /**
     * Copy one screen's whole week onto another. `replace` clears the
     * target first; without it the copied slots add on top.
     *
     * Copied slot ids share one copy-wide stamp, told apart by their index.
     */
    fun copy(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val body = runCatching {
            Gson().fromJson(RequestBody.text(session), Map::class.java)
        }.getOrNull() ?: return fail("Malformed request")
        val from = body["fromScreen"]?.toString().orEmpty()
        val to = body["toScreen"]?.toString().orEmpty()
        // Two missing screens both read as "" and are refused here as a self-copy.
        if (from == to) return fail("A schedule cannot be copied onto itself")
        val store = ConfigStore.get(context)
        // Only a JSON boolean true clears the target; the string "true" does not match.
        if (body["replace"] == true) store.slotsDeleteForScreen(to)
        val stamp = System.currentTimeMillis()
        // Sources are read after the optional clear, so the copy only depends on the from screen's
        // slots.
        val sources = store.slotsAll().filter { it.screenKey == from }
        // With stamp 5000 the copies get ids sl-5000-0, sl-5000-1 and so on, all with updatedAt
        // 5000.
        sources.forEachIndexed { i, s ->
            store.slotPut(s.copy(id = "sl-$stamp-$i", screenKey = to, updatedAt = stamp))
        }
        // The broadcast is sent even when no slots were copied.
        notifyChanged(context)
        return ok(mapOf("success" to true, "copied" to sources.size))
    }

    /**
     * "What is on this screen right now" — the preview endpoint. The answer
     * also carries `untilMinute`, the minute at which the current decision ends.
     */
    fun now(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val screenKey = session.parameters["screen"]?.firstOrNull().orEmpty()
        val config = ConfigManager.loadConfig(context)
        // An external key with no matching display yields an empty default layout.
        val defaultLayout = if (screenKey.isEmpty()) config.display.primaryLayoutId
            else config.display.externalDisplays.firstOrNull { it.displayKey == screenKey }?.layoutId.orEmpty()
        val now = Calendar.getInstance()
        val decision = ScreenSchedule.decide(
            slots(context), screenKey, defaultLayout,
            ScreenSchedule.minutesOf(now), ScreenSchedule.weekdayOf(now), ScreenSchedule.dateOf(now),
        )
        // If the decided layout is not in the config, layoutName is sent as "".
        val layoutName = config.display.layouts.firstOrNull { it.id == decision.layoutId }?.name.orEmpty()
        return ok(
            mapOf(
                "screen" to screenKey,
                "layoutId" to decision.layoutId,
                "layoutName" to layoutName,
                "slotId" to (decision.slot?.id ?: ""),
                "slotLabel" to (decision.slot?.label ?: ""),
                "scheduled" to (decision.slot != null),
                "untilMinute" to decision.untilMinute,
                "until" to ScreenSchedule.label(decision.untilMinute),
                "nowMinute" to ScreenSchedule.minutesOf(now),
            ),
        )
    }

    private fun ok(payload: Any?): NanoHTTPD.Response = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", Gson().toJson(payload),
    )

    /**
     * Errors default to 400 and carry a single "error" field.
     */
    private fun fail(
        message: String,
        status: NanoHTTPD.Response.Status = NanoHTTPD.Response.Status.BAD_REQUEST,
    ): NanoHTTPD.Response = NanoHTTPD.newFixedLengthResponse(
        status, "application/json; charset=utf-8", Gson().toJson(mapOf("error" to message)),
    )

    /**
     * Broadcast that the schedule changed, scoped to this app's own package.
     */
    private fun notifyChanged(context: Context) {
        // setPackage limits delivery to receivers in this app's own package.
        context.sendBroadcast(
            Intent("io.torrara.kiosk.SCHEDULE_CHANGED").setPackage(context.packageName),
        )
    }
}
