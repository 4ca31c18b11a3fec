package io.torrara.kiosk.proof

import android.content.ContentValues
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The proof-of-play log: layout sessions per screen, and one hash-chained row per item shown. */
object ProofLog {

  /** One item display, as the web runtime reports it. Times are wall-clock milliseconds. */
  data class Event(
    val screen: String,
    val widgetId: String,
    val widgetType: String,
    val source: String,
    val mediaId: String,
    val label: String,
    val startedAt: Long,
    val endedAt: Long,
    val outcome: String,
    val reason: String,
    val verified: String,
  )

  /** The play_event columns each row_hash covers, in order; prev_hash is the row before's row_hash. */
  val CHAIN_FIELDS = listOf(
    "prev_hash", "started_at", "ended_at", "duration_ms", "screen_key", "widget_type",
    "source_uri", "label", "outcome", "reason", "screen_on", "verified", "clock_synced", "boot_id",
  )

  @Volatile private var screenOn = true

  fun setScreenOn(on: Boolean) {
    screenOn = on
  }

  fun todayLocal(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

  /** Appends the events to the chain, each tied to its screen's open session. */
  @Synchronized
  fun record(context: Context, events: List<Event>) {
    val db = ConfigStore.get(context)
    val bootId = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0).toString()
    var prev = db.lastEventHash()
    for (e in events) {
      val values = ContentValues().apply {
        put("session_id", openSession(db, e.screen)?.get("id") as? Long ?: 0L)
        put("screen_key", e.screen)
        put("widget_id", e.widgetId)
        put("widget_type", e.widgetType)
        put("source_uri", e.source)
        put("media_id", e.mediaId)
        put("label", e.label)
        put("started_at", e.startedAt)
        put("ended_at", e.endedAt)
        put("duration_ms", (e.endedAt - e.startedAt).coerceAtLeast(0L))
        put("outcome", e.outcome)
        put("reason", e.reason)
        put("screen_on", if (screenOn) 1 else 0)
        put("verified", e.verified)
        put("clock_synced", 1)
        put("boot_id", bootId)
        put("elapsed_ms", SystemClock.elapsedRealtime())
        put("prev_hash", prev)
      }
      prev = sha256(CHAIN_FIELDS.joinToString("\u001F") { values.get(it).toString() })
      values.put("row_hash", prev)
      db.eventInsert(values)
    }
  }

  /** Opens a session for what the screen now shows; an open one showing the same stays. */
  @Synchronized
  fun sessionStarted(
    context: Context,
    screenKey: String,
    layoutId: String,
    layoutName: String,
    layoutRev: Int,
    slotId: String,
    slotLabel: String,
  ) {
    val db = ConfigStore.get(context)
    val open = openSession(db, screenKey)
    val shows = listOf(layoutId, layoutName, layoutRev.toLong(), slotId, slotLabel)
    val showing = listOf("layout_id", "layout_name", "layout_rev", "slot_id", "slot_label").map { open?.get(it) }
    if (shows == showing) return
    sessionEnded(context, screenKey, "changed")
    db.sessionOpen(
      ContentValues().apply {
        put("screen_key", screenKey)
        put("layout_id", layoutId)
        put("layout_name", layoutName)
        put("layout_rev", layoutRev)
        put("slot_id", slotId)
        put("slot_label", slotLabel)
        put("started_at", System.currentTimeMillis())
        put("screen_on", if (screenOn) 1 else 0)
      },
    )
  }

  @Synchronized
  fun sessionEnded(context: Context, screenKey: String, reason: String) {
    closeWhere(context, "screen_key = ? AND ", arrayOf(screenKey), reason)
  }

  @Synchronized
  fun allSessionsEnded(context: Context, reason: String) {
    closeWhere(context, "", emptyArray(), reason)
  }

  /** Closes what a previous process left open, at the end of its last play. */
  fun recoverAfterRestart(context: Context) {
    ConfigStore.get(context).sessionsCloseDangling("restart")
  }

  /**
   * Folds the per-item rows older than keepEventsDays into play_daily, adding to any day already
   * there, deletes them, and drops daily rows older than keepSummaryDays.
   */
  @Synchronized
  fun rollUpAndTrim(context: Context) {
    val proof = ConfigManager.loadConfig(context).proof
    val db = ConfigStore.get(context)
    // The day is read as ProofApi reads it: the start's local date, as SQLite computes it.
    val day = "date(started_at / 1000, 'unixepoch', 'localtime')"
    val cutoff = "date('now', 'localtime', ?)"
    db.writableDatabase.beginTransaction()
    try {
      db.exec(
        """
            INSERT OR REPLACE INTO play_daily
              (day, screen_key, layout_id, source_uri, label, plays, total_ms, failures)
            SELECT g.day, g.screen_key, g.layout_id, g.source_uri, g.label,
                   g.plays + COALESCE(d.plays, 0), g.total_ms + COALESCE(d.total_ms, 0),
                   g.failures + COALESCE(d.failures, 0)
            FROM (SELECT e.day, e.screen_key, COALESCE(s.layout_id, '') AS layout_id, e.source_uri,
                         MAX(e.label) AS label, COUNT(*) AS plays, SUM(e.duration_ms) AS total_ms,
                         SUM(CASE WHEN e.outcome = 'failed' THEN 1 ELSE 0 END) AS failures
                  FROM (SELECT *, $day AS day FROM play_event) e
                  LEFT JOIN play_session s ON s.id = e.session_id
                  WHERE e.day < $cutoff
                  GROUP BY 1, 2, 3, 4) g
            LEFT JOIN play_daily d ON d.day = g.day AND d.screen_key = g.screen_key
                 AND d.layout_id = g.layout_id AND d.source_uri = g.source_uri
            """.trimIndent(),
        arrayOf("-${proof.keepEventsDays} days"),
      )
      db.exec("DELETE FROM play_event WHERE $day < $cutoff", arrayOf("-${proof.keepEventsDays} days"))
      db.exec("DELETE FROM play_daily WHERE day < $cutoff", arrayOf("-${proof.keepSummaryDays} days"))
      db.writableDatabase.setTransactionSuccessful()
    } finally {
      db.writableDatabase.endTransaction()
    }
  }

  private fun openSession(db: ConfigStore, screenKey: String): Map<String, Any?>? =
    db.query(
      "SELECT * FROM play_session WHERE screen_key = ? AND ended_at IS NULL ORDER BY id DESC LIMIT 1",
      arrayOf(screenKey),
    ).firstOrNull()

  private fun closeWhere(context: Context, clause: String, args: Array<String>, reason: String) {
    val db = ConfigStore.get(context)
    val now = System.currentTimeMillis()
    for (row in db.query("SELECT id FROM play_session WHERE $clause ended_at IS NULL", args)) {
      db.sessionClose(row["id"] as Long, now, reason)
    }
  }

  private fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
