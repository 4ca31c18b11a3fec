/*
 * Tests the proof-of-play API: batches of play events are posted as the renderer posts them, then
 * read back as per-day reports with totals, sessions and screen-off counts, and as JSON and CSV
 * exports. chainHolds recomputes the CSV's hash chain from the recipe the export itself carries,
 * so it catches any change to stored rows. Other tests cover the recording switch, plays while the
 * screen is off, rolling old days into summaries, and how sessions open and close. Every event
 * time is an offset from now, captured once per test instance.
 */
package io.torrara.kiosk.proof

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.ConfigStore
import io.torrara.kiosk.Panel
import io.torrara.kiosk.freshStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProofApiTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * Taken once, so every event and every expected ended_at in a test are exact offsets from the
   * same instant.
   */
  private val now = System.currentTimeMillis()

  private lateinit var panel: Panel

  @Before fun setUp() {
    freshStores()
    panel = Panel(context).signIn(context)
  }

  @After fun tearDown() = panel.close()

  /** A batch as the renderer posts it to ConfigWebServer. */
  private fun post(screen: String, vararg events: String): JsonObject =
    panel.call("/api/proof/event", """{"screen":"$screen","events":[${events.joinToString(",")}]}""").json

  private fun event(source: String, start: Long, ms: Long, outcome: String = "played") =
    """{"widgetId":"w1","widgetType":"image","source":"$source","label":"Promo $source",""" +
      """"startedAt":$start,"endedAt":${start + ms},"outcome":"$outcome"}"""

  private fun get(path: String) = panel.call(path).text

  private fun report(day: String) =
    JsonParser.parseString(get("/api/proof?from=$day&to=$day")).asJsonObject

  /**
   * The day is formatted in the default time zone as yyyy-MM-dd, the form the report's from and to
   * take.
   */
  private fun day(at: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(at))

  /** source -> [plays, total_ms, failures] from a report's totals. */
  private fun totals(report: JsonObject) = report.getAsJsonArray("totals").associate {
    val o = it.asJsonObject
    o["source"].asString to listOf(o["plays"].asLong, o["total_ms"].asLong, o["failures"].asLong)
  }

  /** Recomputes the CSV's chain by the recipe it publishes; true when every row and the head match. */
  private fun chainHolds(csv: String): Boolean {
    val lines = csv.trim().lines()
    // Metadata lines have the form "# key,value"; everything after the first comma is the value.
    val meta = lines.filter { it.startsWith("# ") }.associate { it.substring(2).substringBefore(",") to it.substringAfter(",") }
    // The recipe names the fields after "in this order: ", comma separated, once its surrounding
    // quotes are trimmed.
    val fields = meta.getValue("chain_recipe").trim('"').substringAfter("in this order: ").split(", ")
    val rows = lines.filterNot { it.startsWith("# ") }
    val header = rows.first().split(",")
    var head = ""
    for (line in rows.drop(1)) {
      val row = header.zip(line.split(",")).toMap()
      // The fields are joined with U+001F, with prev_hash replaced by the previous row's hash; the
      // first row uses the empty string.
      val text = fields.joinToString("\u001F") { if (it == "prev_hash") head else row.getValue(it) }
      // Each row hash is the lowercase hex SHA-256 of that joined text.
      head = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
      if (head != row["row_hash"]) return false
    }
    // Once every row matches, the last hash must equal the published chain_head.
    return head == meta["chain_head"]
  }

  @Test fun batchComesBackInReportAndBothExportsAndTheCsvChainRecomputes() {
    // Starting a session for layout Lobby, revision 3, lets exported rows carry that layout's
    // name.
    ProofLog.sessionStarted(context, "", "lobby", "Lobby", 3, "", "")
    // The video started first but ended last, so it is reported after the image.
    val accepted = post("", event("a.png", now - 60_000, 10_000), event("b.mp4", now - 90_000, 80_000))
    assertEquals(2, accepted["accepted"].asInt)

    val today = ProofLog.todayLocal()
    // Each source has one play of its own duration and no failures.
    assertEquals(mapOf("a.png" to listOf(1L, 10_000L, 0L), "b.mp4" to listOf(1L, 80_000L, 0L)), totals(report(today)))
    val json = JsonParser.parseString(get("/api/proof/export?format=json")).asJsonObject
    val rows = json.getAsJsonArray("rows").map { it.asJsonObject }
    assertEquals(setOf("a.png", "b.mp4"), rows.map { it["source_uri"].asString }.toSet())
    assertTrue(rows.all { it["layout_name"].asString == "Lobby" })

    val csv = get("/api/proof/export?from=$today&to=$today")
    assertTrue(csv.contains("b.mp4"))
    assertTrue(chainHolds(csv))
  }

  @Test fun editingAStoredRowBreaksTheChain() {
    post("", event("a.png", now - 60_000, 10_000), event("b.png", now - 30_000, 10_000))
    // The edit goes straight to the table, so the recomputed hash of that row no longer matches
    // the row_hash it was stored with.
    ConfigStore.get(context).exec("UPDATE play_event SET duration_ms = 99999 WHERE source_uri = 'a.png'")
    assertFalse(chainHolds(get("/api/proof/export")))
  }

  @Test fun ingestWhileRecordingIsOffStoresNothing() {
    ConfigManager.update(context) { it.proof.recordItems = false }
    val answer = post("", event("a.png", now - 60_000, 10_000))
    // The answer reports that recording is off, and no rows are stored.
    assertFalse(answer["recording"].asBoolean)
    assertTrue(ConfigStore.get(context).query("SELECT id FROM play_event").isEmpty())
  }

  @Test fun playsWhileTheScreenIsOffAreCounted() {
    // The screen-off flag is restored in finally so that later posts, and later tests, see the
    // screen as on.
    ProofLog.setScreenOn(false)
    try {
      post("", event("a.png", now - 60_000, 10_000))
      post("hdmi", event("c.png", now - 50_000, 10_000))
    } finally {
      ProofLog.setScreenOn(true)
    }
    post("", event("b.png", now - 30_000, 10_000))
    val today = ProofLog.todayLocal()
    // Both plays made while off are counted across screens, but not b.png, which was posted after
    // the screen came back on.
    assertEquals(2L, report(today)["recordedWhileOff"].asLong)
    // A report for one screen counts that screen's plays alone.
    assertEquals(1L, JsonParser.parseString(get("/api/proof?from=$today&to=$today&screen=hdmi")).asJsonObject["recordedWhileOff"].asLong)
  }

  @Test fun rollUpKeepsAnOldDaysTotalsAndDropsItsRawRows() {
    val old = now - 40 * 86_400_000L
    // Forty days back, a.png has one played event of 10 000 ms and one failed of 5 000 ms, giving
    // 2 plays, 15 000 ms and 1 failure.
    post("", event("a.png", old, 10_000), event("a.png", old + 20_000, 5_000, "failed"), event("b.png", now - 60_000, 1_000))
    post("", event("c.png", now - 500 * 86_400_000L, 1_000))
    val before = totals(report(day(old)))
    assertEquals(listOf(2L, 15_000L, 1L), before["a.png"])

    panel.call("/api/proof/compact", "{}")
    val db = ConfigStore.get(context)
    // Only the recent raw row is left; the old rows now live in the day's totals alone.
    assertEquals(listOf("b.png"), db.query("SELECT source_uri FROM play_event").map { it["source_uri"] })
    assertEquals(before, totals(report(day(old))))
    // A day past keepSummaryDays is gone from the roll-up too.
    assertTrue(totals(report(day(now - 500 * 86_400_000L))).isEmpty())

    // A late row for a rolled-up day is added to it, not written over it.
    post("", event("a.png", old + 60_000, 2_000))
    ProofLog.rollUpAndTrim(context)
    // The late 2 000 ms play is added to the summary: 3 plays, 17 000 ms, still 1 failure.
    assertEquals(listOf(3L, 17_000L, 1L), totals(report(day(old)))["a.png"])
  }

  @Test fun aSessionReopensOnlyWhenWhatShowsChangesAndARestartClosesIt() {
    ProofLog.sessionStarted(context, "", "lobby", "Lobby", 1, "", "")
    // An identical start leaves the open session as it is; only the change to revision 2 closes it
    // with reason "changed".
    ProofLog.sessionStarted(context, "", "lobby", "Lobby", 1, "", "")
    ProofLog.sessionStarted(context, "", "lobby", "Lobby", 2, "", "")
    post("", event("a.png", now - 60_000, 10_000))
    ProofLog.recoverAfterRestart(context)

    val sessions = report(ProofLog.todayLocal()).getAsJsonArray("sessions").map { it.asJsonObject }
    assertEquals(listOf(1L, 2L), sessions.map { it["layout_rev"].asLong })
    assertEquals(listOf("changed", "restart"), sessions.map { it["end_reason"].asString })
    // The dangling session ends where its last play ended.
    assertEquals(now - 50_000, sessions[1]["ended_at"].asLong)
  }
}
