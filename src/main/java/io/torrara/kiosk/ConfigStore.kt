/*
 * Keeps the kiosk's persisted state in one SQLite database behind a single shared helper, which
 * callers reach through get(). get() first moves a legacy database file into place and only then
 * builds the instance. The active configuration document sits in a single row with id 1 of the
 * config table, and save() copies the document it replaces into a history table capped at ten
 * rows. Alongside it are media rows and separate folder rows, schedule slots, and proof-of-play
 * sessions, events and daily totals. Multi-step writes run inside transactions so that a failure
 * leaves the earlier state intact. query() and exec() pass caller-written SQL straight through.
 */
package io.torrara.kiosk

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import io.torrara.kiosk.schedule.ScheduleSlot
import java.io.File

/**
 * Owns the kiosk's persisted state. One screen configuration is kept as the
 * active document, alongside a history of previous versions, plus the media
 * library, the schedule and the proof-of-play log.
 */
class ConfigStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * One row of the media table. mediaAll fills it from the columns and mediaPut writes each
     * field back to the column of the same snake_case name, so adding a field means changing both
     * methods and the table.
     */
    data class MediaRow(
        val id: String,
        val name: String,
        val mime: String,
        val kind: String,
        val sizeBytes: Long,
        val addedAt: Long,
        val width: Int,
        val height: Int,
        val durationMs: Long,
        val sha256: String,
        val folder: String,        // virtual folder path; "" = root
        val tags: String = ""
    )

    /**
     * Runs only when the database has no schema yet. The config and history tables use plain
     * CREATE TABLE, while the other helpers use IF NOT EXISTS so that onUpgrade can call them
     * again on an existing file.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_CONFIG (
                id           INTEGER PRIMARY KEY,
                document     TEXT    NOT NULL,
                schema_version INTEGER NOT NULL,
                updated_at   INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        /**
         * AUTOINCREMENT keeps ids rising, and both the trim in save() and the newest-first order
         * in history() depend on that order.
         */
        db.execSQL(
            """
            CREATE TABLE $TABLE_HISTORY (
                id         INTEGER PRIMARY KEY AUTOINCREMENT,
                document   TEXT    NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        createMediaTable(db)
        createScheduleTable(db)
        createProofTables(db)
        createMediaFolderTable(db)
    }

    /**
     * Start and end are whole-minute values, and a slot is keyed by its own text id, so slotPut
     * with the same id overwrites it.
     */
    private fun createScheduleTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_SLOT (
                id           TEXT    PRIMARY KEY,
                screen_key   TEXT    NOT NULL,
                layout_id    TEXT    NOT NULL,
                label        TEXT    NOT NULL DEFAULT '',
                start_minute INTEGER NOT NULL,
                end_minute   INTEGER NOT NULL,
                days_mask    INTEGER NOT NULL DEFAULT 127,
                valid_from   TEXT    NOT NULL DEFAULT '',
                valid_until  TEXT    NOT NULL DEFAULT '',
                priority     INTEGER NOT NULL DEFAULT 0,
                enabled      INTEGER NOT NULL DEFAULT 1,
                updated_at   INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // Serves lookups of a screen's slots filtered by the enabled flag.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_slot_screen ON $TABLE_SLOT (screen_key, enabled)")
    }

    /**
     * Proof-of-play:
     *  - play_session records each layout activation (what was showing, since when,
     *    why it ended).
     *  - play_event holds one row per item display, with prev_hash/row_hash columns
     *    chaining the rows together.
     *  - play_daily is the per-day roll-up.
     */
    private fun createProofTables(db: SQLiteDatabase) {
        // ended_at is the only nullable time column here, and NULL marks a session still open,
        // which both sessionClose and sessionsCloseDangling filter on.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_SESSION (
                id           INTEGER PRIMARY KEY AUTOINCREMENT,
                screen_key   TEXT    NOT NULL,
                layout_id    TEXT    NOT NULL,
                layout_name  TEXT    NOT NULL DEFAULT '',
                layout_rev   INTEGER NOT NULL DEFAULT 0,
                slot_id      TEXT    NOT NULL DEFAULT '',
                slot_label   TEXT    NOT NULL DEFAULT '',
                started_at   INTEGER NOT NULL,
                ended_at     INTEGER,
                end_reason   TEXT    NOT NULL DEFAULT '',
                screen_on    INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_time ON $TABLE_SESSION (started_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_screen ON $TABLE_SESSION (screen_key, started_at)")
        // Events link to a session through session_id by value only, with no foreign key, so
        // deleting a session does not remove its events.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_EVENT (
                id           INTEGER PRIMARY KEY AUTOINCREMENT,
                session_id   INTEGER NOT NULL,
                screen_key   TEXT    NOT NULL DEFAULT '',
                widget_id    TEXT    NOT NULL DEFAULT '',
                widget_type  TEXT    NOT NULL DEFAULT '',
                source_uri   TEXT    NOT NULL DEFAULT '',
                media_id     TEXT    NOT NULL DEFAULT '',
                label        TEXT    NOT NULL DEFAULT '',
                started_at   INTEGER NOT NULL,
                ended_at     INTEGER NOT NULL DEFAULT 0,
                duration_ms  INTEGER NOT NULL DEFAULT 0,
                outcome      TEXT    NOT NULL DEFAULT 'played',
                reason       TEXT    NOT NULL DEFAULT '',
                screen_on    INTEGER NOT NULL DEFAULT 1,
                verified     TEXT    NOT NULL DEFAULT 'reported',
                clock_synced INTEGER NOT NULL DEFAULT 1,
                boot_id      TEXT    NOT NULL DEFAULT '',
                elapsed_ms   INTEGER NOT NULL DEFAULT 0,
                prev_hash    TEXT    NOT NULL DEFAULT '',
                row_hash     TEXT    NOT NULL DEFAULT '',
                uploaded_at  INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_event_session ON $TABLE_EVENT (session_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_event_time ON $TABLE_EVENT (started_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_event_source ON $TABLE_EVENT (source_uri, started_at)")
        // The composite primary key allows one roll-up row per day, screen, layout and source; a
        // second insert for the same four values conflicts instead of adding a row.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_DAILY (
                day        TEXT    NOT NULL,
                screen_key TEXT    NOT NULL,
                layout_id  TEXT    NOT NULL,
                source_uri TEXT    NOT NULL,
                label      TEXT    NOT NULL DEFAULT '',
                plays      INTEGER NOT NULL DEFAULT 0,
                total_ms   INTEGER NOT NULL DEFAULT 0,
                failures   INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (day, screen_key, layout_id, source_uri)
            )
            """.trimIndent()
        )
    }

    /**
     * This helper already includes the tags column, so a database created by it never needs the
     * later ALTER in onUpgrade.
     */
    private fun createMediaTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_MEDIA (
                id          TEXT    PRIMARY KEY,
                name        TEXT    NOT NULL,
                mime        TEXT    NOT NULL,
                kind        TEXT    NOT NULL,
                size_bytes  INTEGER NOT NULL,
                added_at    INTEGER NOT NULL,
                width       INTEGER NOT NULL DEFAULT 0,
                height      INTEGER NOT NULL DEFAULT 0,
                duration_ms INTEGER NOT NULL DEFAULT 0,
                sha256      TEXT    NOT NULL DEFAULT '',
                folder      TEXT    NOT NULL DEFAULT '',
                tags        TEXT    NOT NULL DEFAULT ''
            )
            """.trimIndent()
        )
        // The sha256 index supports lookups by content hash, and the folder index supports folder
        // listings and the prefix updates in mediaMoveFolder.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_media_sha ON $TABLE_MEDIA (sha256)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_media_folder ON $TABLE_MEDIA (folder)")
    }

    /**
     * path is the primary key, which lets mediaFolderPut skip duplicates and makes a rename onto
     * an existing path fail.
     */
    private fun createMediaFolderTable(db: SQLiteDatabase) {
        // Folders are rows of their own; media.folder keeps its own copy of the path.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_MEDIA_FOLDER (
                path       TEXT    PRIMARY KEY,
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * The steps are cumulative rather than exclusive. For example, oldVersion 2 runs the <3, <4
     * and <5 blocks in order, while oldVersion 1 runs all four.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.i(TAG, "Migrating config store from v$oldVersion to v$newVersion")
        if (oldVersion < 2) {
            createMediaTable(db)
        }
        if (oldVersion < 3) {
            // With oldVersion 1, the <2 step has just created media with tags, so this ALTER
            // throws a duplicate-column error. runCatching turns that into a log line, which keeps
            // the rest of the upgrade running.
            runCatching {
                db.execSQL("ALTER TABLE $TABLE_MEDIA ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
            }.onFailure { Log.i(TAG, "tags column already present") }
        }
        if (oldVersion < 4) {
            createScheduleTable(db)
            createProofTables(db)
        }
        if (oldVersion < 5) {
            createMediaFolderTable(db)
        }
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default downgrade behaviour, which throws, so an
     * older build opens a newer file without migrating or wiping it.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Existing data is kept as is.
        Log.w(TAG, "Config store downgrade v$oldVersion -> v$newVersion; keeping existing data")
    }

    /**
     * Reads only the row with id 1 and returns null until save() has run at least once.
     */
    fun load(): String? = readableDatabase.query(
        TABLE_CONFIG, arrayOf("document"), "id = 1", null, null, null, null,
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /**
     * Archives the outgoing document only when one exists and differs, so saving the same text
     * twice adds no history row; the archived row gets the new save's timestamp.
     */
    fun save(document: String) {
        writableDatabase.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // Read inside the transaction so that the archived copy is exactly the row about to be
            // replaced.
            val current = load()
            if (current != null && current != document) {
                val history = ContentValues().apply {
                    put("document", current)
                    put("updated_at", now)
                }
                writableDatabase.insert(TABLE_HISTORY, null, history)
                // Keeps the ten highest ids. For example, once an eleventh differing save has
                // inserted its row, this deletes the single oldest one.
                writableDatabase.execSQL(
                    "DELETE FROM $TABLE_HISTORY WHERE id NOT IN " +
                        "(SELECT id FROM $TABLE_HISTORY ORDER BY id DESC LIMIT $HISTORY_LIMIT)",
                )
            }
            val values = ContentValues().apply {
                put("id", 1)
                put("document", document)
                put("schema_version", DB_VERSION)
                put("updated_at", now)
            }
            // Replacing on the fixed id 1 keeps the config table at one row, and schema_version
            // records DB_VERSION at the time of writing.
            writableDatabase.insertWithOnConflict(
                TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE,
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            // If any step threw before setTransactionSuccessful, endTransaction rolls back both
            // the history insert and the trim.
            writableDatabase.endTransaction()
        }
    }

    /**
     * Returns document texts newest first, without their timestamps. A limit above ten still
     * yields at most ten rows because of the trim in save().
     */
    fun history(limit: Int = HISTORY_LIMIT): List<String> =
        readableDatabase.query(
            TABLE_HISTORY, arrayOf("document"), null, null, null, null,
            "id DESC", limit.toString(),
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    // ---- Library (media) ----------------------------------------------------

    fun mediaAll(): List<MediaRow> = readableDatabase.query(
        TABLE_MEDIA, null, null, null, null, null, "added_at DESC",
    ).use { c ->
        buildList {
            // Rows come newest first by added_at. tags is looked up leniently, so a missing column
            // or a NULL value becomes an empty string instead of throwing.
            while (c.moveToNext()) add(
                MediaRow(
                    id = c.getString(c.getColumnIndexOrThrow("id")),
                    name = c.getString(c.getColumnIndexOrThrow("name")),
                    mime = c.getString(c.getColumnIndexOrThrow("mime")),
                    kind = c.getString(c.getColumnIndexOrThrow("kind")),
                    sizeBytes = c.getLong(c.getColumnIndexOrThrow("size_bytes")),
                    addedAt = c.getLong(c.getColumnIndexOrThrow("added_at")),
                    width = c.getInt(c.getColumnIndexOrThrow("width")),
                    height = c.getInt(c.getColumnIndexOrThrow("height")),
                    durationMs = c.getLong(c.getColumnIndexOrThrow("duration_ms")),
                    sha256 = c.getString(c.getColumnIndexOrThrow("sha256")),
                    folder = c.getString(c.getColumnIndexOrThrow("folder")),
                    tags = c.getColumnIndex("tags").let { if (it < 0) "" else c.getString(it).orEmpty() },
                ),
            )
        }
    }

    /**
     * Upserts by id, and CONFLICT_REPLACE rewrites the entire row, so every field of the passed
     * row wins.
     */
    fun mediaPut(row: MediaRow) {
        val values = ContentValues().apply {
            put("id", row.id)
            put("name", row.name)
            put("mime", row.mime)
            put("kind", row.kind)
            put("size_bytes", row.sizeBytes)
            put("added_at", row.addedAt)
            put("width", row.width)
            put("height", row.height)
            put("duration_ms", row.durationMs)
            put("sha256", row.sha256)
            put("folder", row.folder)
            put("tags", row.tags)
        }
        writableDatabase.insertWithOnConflict(
            TABLE_MEDIA, null, values, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * True only when a row with that id existed and was removed.
     */
    fun mediaDelete(id: String): Boolean =
        writableDatabase.delete(TABLE_MEDIA, "id = ?", arrayOf(id)) > 0

    /**
     * Lists only explicit folder rows in ascending path order; folder paths that appear only in
     * media.folder are not included.
     */
    fun mediaFolders(): List<String> = readableDatabase.query(
        TABLE_MEDIA_FOLDER, arrayOf("path"), null, null, null, null, "path ASC",
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * CONFLICT_IGNORE leaves an existing path untouched, so it keeps its original created_at.
     */
    fun mediaFolderPut(path: String) {
        val values = ContentValues().apply {
            put("path", path)
            put("created_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict(
            TABLE_MEDIA_FOLDER, null, values, SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * Removes the folder and everything under it without touching media rows. For example, "a"
     * removes "a", "a/b" and "a/b/c", but keeps "ab" because the prefix tested is "a/".
     */
    fun mediaFolderDelete(path: String) {
        writableDatabase.delete(
            TABLE_MEDIA_FOLDER, "path = ? OR instr(path, ?) = 1", arrayOf(path, "$path/"),
        )
    }

    /** Replace every folder path. */
    fun mediaFoldersReplaceAll(paths: List<String>) {
        // The nested mediaFolderPut calls write on the same database and thread, so they join this
        // transaction and the delete is undone if any insert throws.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(TABLE_MEDIA_FOLDER, null, null)
            for (p in paths) mediaFolderPut(p)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /** Rename/move a folder subtree: retarget its items and subfolders. */
    fun mediaMoveFolder(oldPath: String, newPath: String) {
        writableDatabase.beginTransaction()
        try {
            // Exact matches are retargeted first, then descendants. The prefix "old/" never
            // matches "old" itself, and is compared as it is (case and all), anchored on "/", so
            // a sibling such as "old2" or "Old" is left alone.
            writableDatabase.execSQL(
                "UPDATE $TABLE_MEDIA SET folder = ? WHERE folder = ?", arrayOf(newPath, oldPath),
            )
            // substr starts one past the old path, so the kept tail begins with "/". For example,
            // moving "a" to "x/y" turns "a/b/c" into "x/y" plus "/b/c", giving "x/y/b/c".
            writableDatabase.execSQL(
                "UPDATE $TABLE_MEDIA SET folder = ? || substr(folder, ?) WHERE instr(folder, ?) = 1",
                arrayOf<Any>(newPath, oldPath.length + 1, "$oldPath/"),
            )
            // If newPath or a rewritten child path already exists in media_folder, the primary key
            // makes this UPDATE throw. The media updates above are then rolled back too.
            writableDatabase.execSQL(
                "UPDATE $TABLE_MEDIA_FOLDER SET path = ? WHERE path = ?", arrayOf(newPath, oldPath),
            )
            writableDatabase.execSQL(
                "UPDATE $TABLE_MEDIA_FOLDER SET path = ? || substr(path, ?) WHERE instr(path, ?) = 1",
                arrayOf<Any>(newPath, oldPath.length + 1, "$oldPath/"),
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Clears the table and reinserts every row in one transaction, so readers on other connections
     * see either the old set or the new one.
     */
    fun mediaReplaceAll(rows: List<MediaRow>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(TABLE_MEDIA, null, null)
            for (r in rows) mediaPut(r)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    // ---- Schedule & proof ----------------------------------------------------

    fun slotsAll(): List<ScheduleSlot> =
        readableDatabase.query(
            TABLE_SLOT, null, null, null, null, null, "priority DESC, start_minute ASC",
        ).use { c ->
            buildList {
                // Rows are ordered by descending priority and then by start minute. enabled reads
                // as true only for the stored value 1.
                while (c.moveToNext()) add(
                    ScheduleSlot(
                        id = c.getString(c.getColumnIndexOrThrow("id")),
                        screenKey = c.getString(c.getColumnIndexOrThrow("screen_key")),
                        layoutId = c.getString(c.getColumnIndexOrThrow("layout_id")),
                        label = c.getString(c.getColumnIndexOrThrow("label")),
                        startMinute = c.getInt(c.getColumnIndexOrThrow("start_minute")),
                        endMinute = c.getInt(c.getColumnIndexOrThrow("end_minute")),
                        daysMask = c.getInt(c.getColumnIndexOrThrow("days_mask")),
                        validFrom = c.getString(c.getColumnIndexOrThrow("valid_from")),
                        validUntil = c.getString(c.getColumnIndexOrThrow("valid_until")),
                        priority = c.getInt(c.getColumnIndexOrThrow("priority")),
                        enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1,
                        updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
                    ),
                )
            }
        }

    /**
     * Upserts by id, storing enabled as 1 or 0 to match the reading in slotsAll.
     */
    fun slotPut(slot: ScheduleSlot) {
        val values = ContentValues().apply {
            put("id", slot.id)
            put("screen_key", slot.screenKey)
            put("layout_id", slot.layoutId)
            put("label", slot.label)
            put("start_minute", slot.startMinute)
            put("end_minute", slot.endMinute)
            put("days_mask", slot.daysMask)
            put("valid_from", slot.validFrom)
            put("valid_until", slot.validUntil)
            put("priority", slot.priority)
            put("enabled", if (slot.enabled) 1 else 0)
            put("updated_at", slot.updatedAt)
        }
        writableDatabase.insertWithOnConflict(
            TABLE_SLOT, null, values, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun slotDelete(id: String): Boolean =
        writableDatabase.delete(TABLE_SLOT, "id = ?", arrayOf(id)) > 0

    /**
     * Returns how many slots were removed, which is 0 for an unknown screen key.
     */
    fun slotsDeleteForScreen(screenKey: String): Int =
        writableDatabase.delete(TABLE_SLOT, "screen_key = ?", arrayOf(screenKey))

    /**
     * Same delete-then-reinsert pattern as mediaReplaceAll, with slotPut's writes joining this
     * transaction.
     */
    fun slotsReplaceAll(slots: List<ScheduleSlot>) {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete(TABLE_SLOT, null, null)
            for (s in slots) slotPut(s)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * The caller's values must include screen_key, layout_id and started_at, which are NOT NULL
     * without defaults. insert returns the new row id, or -1 if the insert fails.
     */
    fun sessionOpen(values: ContentValues): Long =
        writableDatabase.insert(TABLE_SESSION, null, values)

    /**
     * The ended_at IS NULL guard makes a second close a no-op, so the first end time and reason
     * stand.
     */
    fun sessionClose(id: Long, endedAt: Long, reason: String) {
        writableDatabase.execSQL(
            "UPDATE $TABLE_SESSION SET ended_at = ?, end_reason = ? WHERE id = ? AND ended_at IS NULL",
            arrayOf<Any>(endedAt, reason, id),
        )
    }

    /**
     * Close any session left without an end time, using the end of its last event
     * or, failing that, its start time.
     */
    fun sessionsCloseDangling(reason: String) {
        // For each open session, the correlated subquery takes the latest event end. A session
        // with no events gets NULL there and falls back to started_at, which closes it with zero
        // length.
        writableDatabase.execSQL(
            "UPDATE $TABLE_SESSION SET ended_at = COALESCE((SELECT MAX(ended_at) FROM " +
                "$TABLE_EVENT WHERE session_id = $TABLE_SESSION.id), started_at), " +
                "end_reason = ? WHERE ended_at IS NULL",
            arrayOf(reason),
        )
    }

    /** Insert an event row. Returns the id. */
    fun eventInsert(values: ContentValues): Long =
        writableDatabase.insert(TABLE_EVENT, null, values)

    /**
     * Returns row_hash of the highest-id event, which is the tail of the chain described above, or
     * "" when the table is empty or the value is NULL.
     */
    fun lastEventHash(): String =
        readableDatabase.query(
            TABLE_EVENT, arrayOf("row_hash"), null, null, null, null, "id DESC", "1",
        ).use { c -> if (c.moveToFirst()) c.getString(0) ?: "" else "" }

    /**
     * Read-only query, returning rows as maps of column name to string/number/null.
     */
    fun query(sql: String, args: Array<String> = emptyArray()): List<Map<String, Any?>> =
        readableDatabase.rawQuery(sql, args).use { c ->
            buildList {
                // Each row becomes a map keyed by column name. A name repeated in the result keeps
                // only its last value. Integers come back as Long, floats as Double and other
                // types as String.
                while (c.moveToNext()) {
                    val row = mutableMapOf<String, Any?>()
                    for (i in 0 until c.columnCount) {
                        row[c.getColumnName(i)] = when (c.getType(i)) {
                            android.database.Cursor.FIELD_TYPE_NULL -> null
                            android.database.Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            android.database.Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            else -> c.getString(i)
                        }
                    }
                    add(row)
                }
            }
        }

    /**
     * Picks the execSQL overload without bind arguments when none are given; otherwise the
     * arguments are bound in order to the ? markers in sql.
     */
    fun exec(sql: String, args: Array<Any> = emptyArray()) {
        if (args.isEmpty()) writableDatabase.execSQL(sql) else writableDatabase.execSQL(sql, args)
    }

    companion object {
        private const val TAG = "ConfigStore"
        private const val DB_NAME = "torrara_config.db"
        /** The pre-rename database file, moved over on first open if present. */
        private const val LEGACY_DB_NAME = "otnegar_config.db"
        private const val DB_VERSION = 5
        private const val TABLE_CONFIG = "config"
        private const val TABLE_HISTORY = "history"
        private const val TABLE_MEDIA = "media"
        private const val HISTORY_LIMIT = 10

        private const val TABLE_SLOT = "schedule_slot"
        private const val TABLE_SESSION = "play_session"
        private const val TABLE_EVENT = "play_event"
        private const val TABLE_DAILY = "play_daily"

        private const val TABLE_MEDIA_FOLDER = "media_folder"

        /**
         * Volatile so that the unlocked first read in get() sees a fully published instance.
         */
        @Volatile private var instance: ConfigStore? = null

        /**
         * One-shot rename adoption: if the legacy database file exists and no
         * current database does, move the file (and any WAL/journal sidecars)
         * over before the helper first opens it.
         */
        private fun migrateLegacyFile(context: Context) {
            // Returns early when the current file exists, so an existing database is never
            // overwritten by the legacy one.
            val target = context.getDatabasePath(DB_NAME)
            if (target.exists()) return
            val legacy = context.getDatabasePath(LEGACY_DB_NAME)
            if (!legacy.exists()) return
            target.parentFile?.mkdirs()
            val moved = legacy.renameTo(target)
            // Sidecar files are moved even when the main rename failed. When the main rename
            // fails, the helper later creates an empty database at the target path.
            for (suffix in listOf("-journal", "-wal", "-shm")) {
                val side = File(legacy.path + suffix)
                if (side.exists()) side.renameTo(File(target.path + suffix))
            }
            Log.i(
                TAG,
                if (moved) "Adopted the pre-rename configuration database"
                else "Could not move the pre-rename database; starting fresh",
            )
        }

        /**
         * Double-checked locking. The second null check inside the lock stops two threads from
         * both migrating and constructing, and the migration runs before the helper is first
         * built.
         */
        fun get(context: Context): ConfigStore =
            instance ?: synchronized(this) {
                instance ?: run {
                    migrateLegacyFile(context.applicationContext)
                    ConfigStore(context).also { instance = it }
                }
            }
    }
}
