package io.torrara.kiosk.proof

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.RequestBody

/** HTTP endpoints backing proof-of-play: capture from the web runtime,
 *  the report view, CSV/JSON export, and manual compaction. */
object ProofApi {

  // What the hash chain does and does NOT mean. Sent with every export so no
  // auditor treats intra-log tamper-evidence as proof that the player itself
  // was honest. Plain language by design: "internal consistency", not
  // "cryptographic guarantee".
  private const val CHAIN_NOTE =
    "Each row is hashed onto the one before it, so any edit or deletion breaks every " +
      "hash after it. This shows the log has not been altered since it was written; it " +
      "does not prove the device itself was honest."

  private fun ok(payload: Any): NanoHTTPD.Response =
    NanoHTTPD.newFixedLengthResponse(
      NanoHTTPD.Response.Status.OK,
      "application/json; charset=utf-8",
      Gson().toJson(payload),
    )

  private fun fail(message: String): NanoHTTPD.Response =
    NanoHTTPD.newFixedLengthResponse(
      NanoHTTPD.Response.Status.BAD_REQUEST,
      "application/json; charset=utf-8",
      Gson().toJson(mapOf("error" to message)),
    )

  /**
   * Takes a batch { screen, events: [...] }.
   * Accepts the batch and silently drops it when recording is off, so the
   * web runtime needs no awareness of the setting.
   */
  fun ingest(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
    val proof = ConfigManager.loadConfig(context).proof
    // Returns 200 with recording false, so the caller sees success and never retries.
    if (!proof.enabled || !proof.recordItems) {
      return ok(mapOf("accepted" to 0, "recording" to false))
    }
    val body = RequestBody.text(session)
    // A body that is not JSON, or is JSON but not an object, gets a 400.
    val parsed = runCatching {
      JsonParser.parseString(body).asJsonObject
    }.getOrNull() ?: return fail("Malformed batch")

    val screen = parsed.get("screen")?.asString ?: ""
    val array = parsed.getAsJsonArray("events") ?: return fail("No events")
    // Each event is parsed on its own, so one bad element is dropped instead of the whole batch. A
    // missing startedAt defaults to 0 and the filter then drops it.
    val events = array.mapNotNull { element ->
      runCatching {
        val o = element.asJsonObject
        // Missing fields become empty strings, except outcome, which defaults to "played", and
        // verified, which defaults to "reported".
        ProofLog.Event(
          screen,
          o.get("widgetId")?.asString ?: "",
          o.get("widgetType")?.asString ?: "",
          o.get("source")?.asString ?: "",
          o.get("mediaId")?.asString ?: "",
          o.get("label")?.asString ?: "",
          o.get("startedAt")?.asLong ?: 0L,
          o.get("endedAt")?.asLong ?: 0L,
          o.get("outcome")?.asString ?: "played",
          o.get("reason")?.asString ?: "",
          o.get("verified")?.asString ?: "reported",
        )
      }.getOrNull()
    }.filter { it.startedAt > 0 }

    ProofLog.record(context, events)
    // accepted counts only the events that survived parsing and filtering, so it can be lower than
    // the number sent.
    return ok(mapOf("accepted" to events.size, "recording" to true))
  }

  /** Report for ?from=&to=&screen= */
  fun report(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
    val db = ConfigStore.get(context)
    // Only a 10-character value is taken as a date; anything else, including a blank, silently
    // falls back to today rather than failing the request.
    val from = session.parameters["from"]?.firstOrNull()?.takeIf { it.length == 10 }
      ?: ProofLog.todayLocal()
    // With no usable end date the range collapses to the single day of from.
    val to = session.parameters["to"]?.firstOrNull()?.takeIf { it.length == 10 } ?: from
    val screen = session.parameters["screen"]?.firstOrNull()
    // screenClause and screenArg must change together: the clause adds one placeholder and the
    // array supplies exactly one value for it.
    val screenClause = if (screen == null) "" else " AND screen_key = ?"
    val screenArg = if (screen == null) emptyArray<String>() else arrayOf(screen)

    val sessions = db.query(
      """
            SELECT id, screen_key, layout_id, layout_name, layout_rev, slot_id, slot_label,
                   started_at, ended_at, end_reason, screen_on
            FROM play_session
            WHERE date(started_at / 1000, 'unixepoch', 'localtime') BETWEEN ? AND ?$screenClause
            ORDER BY started_at ASC
            """.trimIndent(),
      arrayOf(from, to) + screenArg,
    )

    // Totals per asset per screen: days still in the raw log from play_event,
    // older days from the play_daily rollup. NOT IN keeps the two sets from
    // double counting a day.
    val grouped = db.query(
      """
            SELECT e.source_uri AS source, MAX(e.label) AS label, e.screen_key AS screen_key,
                   COUNT(*) AS plays, SUM(e.duration_ms) AS total_ms,
                   SUM(CASE WHEN e.outcome = 'failed' THEN 1 ELSE 0 END) AS failures,
                   SUM(CASE WHEN e.screen_on = 0 THEN 1 ELSE 0 END) AS while_off,
                   SUM(CASE WHEN e.clock_synced = 0 THEN 1 ELSE 0 END) AS unsynced
            FROM play_event e
            WHERE date(e.started_at / 1000, 'unixepoch', 'localtime') BETWEEN ? AND ?
              ${if (screen == null) "" else "AND e.screen_key = ?"}
            GROUP BY e.source_uri, e.screen_key
            ORDER BY total_ms DESC
            """.trimIndent(),
      arrayOf(from, to) + screenArg,
    )
    // A day that has any row left in play_event is read only from the raw log and skipped here.
    // The NOT IN subquery looks at every screen, not just the one asked for.
    val rolled = db.query(
      """
            SELECT source_uri AS source, MAX(label) AS label, screen_key,
                   SUM(plays) AS plays, SUM(total_ms) AS total_ms, SUM(failures) AS failures
            FROM play_daily
            WHERE day BETWEEN ? AND ?$screenClause
              AND day NOT IN (SELECT DISTINCT date(started_at / 1000, 'unixepoch', 'localtime')
                              FROM play_event)
            GROUP BY source_uri, screen_key
            """.trimIndent(),
      arrayOf(from, to) + screenArg,
    )

    // An empty result or a value that is not a Long reads as 0.
    val offCount = db.query(
      """
            SELECT COUNT(*) AS n FROM play_event
            WHERE screen_on = 0
              AND date(started_at / 1000, 'unixepoch', 'localtime') BETWEEN ? AND ?$screenClause
            """.trimIndent(),
      arrayOf(from, to) + screenArg,
    ).firstOrNull()?.get("n") as? Long ?: 0L

    // Raw totals come first, sorted by total_ms; rollup rows follow unsorted. Rollup rows have no
    // while_off or unsynced fields.
    return ok(
      mapOf(
        "from" to from,
        "to" to to,
        "sessions" to sessions,
        "totals" to grouped + rolled,
        "recordedWhileOff" to offCount,
        // The recipe is spelled out so someone handed a CSV can recompute
        // the head by hand.
        "chainHead" to db.lastEventHash(),
        "chainRecipe" to chainRecipe(),
        "settings" to ConfigManager.loadConfig(context).proof,
      ),
    )
  }

  /** Export for ?from=&to=&format=csv|json */
  fun export(context: Context, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
    val db = ConfigStore.get(context)
    val from = session.parameters["from"]?.firstOrNull()?.takeIf { it.length == 10 }
      ?: ProofLog.todayLocal()
    val to = session.parameters["to"]?.firstOrNull()?.takeIf { it.length == 10 } ?: from
    // Any value other than "json", including a typo, produces CSV.
    val format = session.parameters["format"]?.firstOrNull() ?: "csv"

    // The LEFT JOIN keeps events with no matching session; their layout and slot columns come out
    // as empty strings. Rows come in chain order, so the head can be recomputed down the file.
    val rows = db.query(
      """
            SELECT e.started_at, e.ended_at, e.duration_ms, e.screen_key, e.widget_type,
                   e.source_uri, e.label, e.outcome, e.reason, e.screen_on, e.verified,
                   e.clock_synced, e.boot_id, e.row_hash,
                   COALESCE(s.layout_name, '') AS layout_name,
                   COALESCE(s.slot_label, '') AS slot_label
            FROM play_event e
            LEFT JOIN play_session s ON s.id = e.session_id
            WHERE date(e.started_at / 1000, 'unixepoch', 'localtime') BETWEEN ? AND ?
            ORDER BY e.id ASC
            """.trimIndent(),
      arrayOf(from, to),
    )

    if (format == "json") {
      return ok(
        mapOf(
          "device" to ConfigManager.loadConfig(context).admin.deviceName,
          "from" to from,
          "to" to to,
          "chainHead" to db.lastEventHash(),
          "chainNote" to CHAIN_NOTE,
          "chainRecipe" to chainRecipe(),
          "rows" to rows,
        ),
      )
    }

    val cols = listOf(
      "started_at",
      "ended_at",
      "duration_ms",
      "screen_key",
      "layout_name",
      "slot_label",
      "widget_type",
      "source_uri",
      "label",
      "outcome",
      "reason",
      "screen_on",
      "verified",
      "clock_synced",
      "boot_id",
      "row_hash",
    )
    val deviceName = ConfigManager.loadConfig(context).admin.deviceName
    val csv = buildString {
      // '#' metadata lines first: which device, which dates, the hash chain's
      // head, what the chain means and how to recompute it. The free-text
      // values are quoted: a device name with a comma or quote in it must not
      // shift the columns or fake a metadata line.
      appendLine("# device,${csvCell(deviceName)}")
      appendLine("# range,$from,$to")
      appendLine("# chain_head,${db.lastEventHash()}")
      appendLine("# note,${csvCell(CHAIN_NOTE)}")
      // The recipe is part of the export on purpose: an auditor handed only
      // this file can recompute the head.
      appendLine("# chain_recipe,${csvCell(chainRecipe())}")
      // The header row and every data row follow the same cols list, so adding a column means
      // adding it here only.
      appendLine(cols.joinToString(","))
      for (row in rows) {
        // csvCell quotes whatever would otherwise break the row.
        appendLine(cols.joinToString(",") { csvCell(row[it]?.toString().orEmpty()) })
      }
    }
    return NanoHTTPD.newFixedLengthResponse(
      NanoHTTPD.Response.Status.OK,
      "text/csv; charset=utf-8",
      csv,
    ).apply {
      addHeader("Content-Disposition", "attachment; filename=\"proof-$from-to-$to.csv\"")
    }
  }

  /** Roll up to cold storage and trim. */
  fun compact(context: Context): NanoHTTPD.Response {
    ProofLog.rollUpAndTrim(context)
    return ok(mapOf("success" to true))
  }

  // Spelled out for the endpoints and the CSV header.
  private fun chainRecipe(): String =
    "sha256 of these fields joined with U+001F, in this order: " +
      ProofLog.CHAIN_FIELDS.joinToString(", ")

  /** RFC 4180 cell: wrap in quotes when the value holds a comma, quote, or line
   *  break, doubling any inner quotes. */
  private fun csvCell(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
      "\"" + value.replace("\"", "\"\"") + "\""
    } else {
      // Examples: a,b becomes "a,b", and say "hi" becomes "say ""hi""" (quotes added and inner
      // quotes doubled).
      value
    }
}
