package io.torrara.kiosk

import android.content.Context
import android.util.Log
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

/**
 * Stores the panel configuration through [ConfigStore], which keeps a history of
 * earlier saves. Reads and writes go through this object; the in-memory copy is
 * cached until [invalidate] is called.
 */
object ConfigManager {

    private const val TAG = "ConfigManager"
    private const val CONFIG_KEY = "config"

    // Legacy SharedPreferences home of the configuration, read only so an existing
    // install migrates.
    private const val PREFS_NAME = "KioskConfig"

    @Volatile
    private var cached: KioskConfig? = null

    // Writes are serialised so two read-modify-write cycles cannot interleave and
    // silently drop each other's change.
    private val writeLock = Any()

    // Bumped after every committed save; cheap change detection for pollers.
    private val saves = AtomicLong(0)

    /** Counter bumped on every committed write. Useful for cheap change detection. */
    val revision: Long get() = saves.get()

    /** Persists [config]. */
    fun saveConfig(context: Context, config: KioskConfig) {
        synchronized(writeLock) {
            cached = config
            saves.incrementAndGet()
            ConfigStore.get(context).save(config.toJson())
        }
    }

    /**
     * Atomically read-modify-writes the panel configuration. [block] receives the live configuration
     * and may mutate it in place. Returns whatever [block] returns.
     */
    fun <T> update(context: Context, block: (KioskConfig) -> T): T {
        synchronized(writeLock) {
            val config = loadConfig(context)  // loadConfig already handles migration and recovery.
            val result = block(config)
            cached = config
            saves.incrementAndGet()
            ConfigStore.get(context).save(config.toJson())
            return result
        }
    }

    fun loadConfig(context: Context): KioskConfig {
        cached?.let { return it }

        val store = ConfigStore.get(context)
        val json = store.load() ?: migrateFromPreferences(context, store)

        if (json == null) {
            val fresh = KioskConfig()
            cached = fresh
            ensureWebPassword(context, fresh)
            saveConfig(context, fresh)
            Log.i(TAG, "Initialised a fresh configuration for this panel")
            return fresh
        }

        val loaded = KioskConfig.fromJson(json)
        if (loaded != null) {
            cached = migrate(context, loaded)
            return cached!!
        }

        // The newest snapshot did not parse; walk back until one does rather than
        // leaving the panel on defaults while a good configuration sits in history.
        Log.w(TAG, "Stored configuration did not parse; trying history")
        for (candidate in store.history()) {
            val restored = KioskConfig.fromJson(candidate) ?: continue
            Log.w(TAG, "Recovered an earlier configuration from history")
            saveConfig(context, restored)
            return restored
        }

        Log.e(TAG, "No readable configuration in history; falling back to defaults")
        return KioskConfig().also { cached = it }
    }

    /** Drops the in-memory copy so the next read goes back to the database. */
    fun invalidate() {
        cached = null
    }

    /** One-step repairs for configurations written by earlier builds. */
    private fun migrate(context: Context, config: KioskConfig): KioskConfig {
        // Clears the example.com placeholder without touching anything else.
        val stale = config.general.kioskUrl.trim().lowercase()
            .removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd('/')
        if (stale == "example.com") {
            Log.i(TAG, "Clearing the example.com placeholder left by an earlier build")
            config.general.kioskUrl = ""
            saveConfig(context, config)
        }
        ensureWebPassword(context, config)
        return adoptUrlAsLayout(context, config)
    }

    /**
     * A blank web password, or the literal default, is replaced with a random one.
     * The password only appears in the kiosk's own settings afterwards.
     */
    private fun ensureWebPassword(context: Context, config: KioskConfig) {
        if (config.admin.webPassword.isNotBlank() && config.admin.webPassword != "admin123") return
        val rng = SecureRandom()
        val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
        config.admin.webPassword = (1..14).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
        Log.w(TAG, "Generated a web password for this panel; read it in Settings")
        saveConfig(context, config)
    }

    /**
     * Older configurations pointed the panel at one URL. That value becomes a
     * web page widget in a migrated layout. The flat field is cleared either way.
     */
    private fun adoptUrlAsLayout(context: Context, config: KioskConfig): KioskConfig {
        val url = config.general.kioskUrl.trim()
        if (url.isBlank()) return config

        // Heuristic: only adopt something that looks like a page.
        val looksLikeUrl = url.contains("://") || url.contains('.') || url.startsWith("localhost")
        if (!looksLikeUrl) {
            config.general.kioskUrl = ""
            saveConfig(context, config)
            return config
        }

        val now = System.currentTimeMillis()
        val layout = ScreenLayout(
            id = "layout-migrated-$now",
            name = "Migrated page",
            columns = 12,
            rows = 8,
            widgets = mutableListOf(
                LayoutWidget(
                    id = "page",
                    type = "web",
                    x = 0, y = 0, w = 12, h = 8,
                    visible = true,
                    settings = linkedMapOf(
                        "url" to url,
                        "refreshSeconds" to config.general.reload.intervalSeconds.toString(),
                        "zoom" to "100",
                    ),
                ),
            ),
        )
        // A migrated layout goes straight to the panel; nobody published it by
        // hand, so leaving it unpublished would make the migration do nothing.
        layout.revision = 1
        layout.savedAt = now
        layout.snapshot(now).let { layout.revisions.add(it) }
        layout.publishedRevision = 1

        config.display.layouts.add(layout)
        if (config.display.primaryLayoutId.isBlank()) {
            config.display.primaryLayoutId = layout.id
        }
        // External displays that mirrored the primary screen without a layout of
        // their own move onto the migrated layout.
        for (ext in config.display.externalDisplays) {
            if (ext.layoutId.isBlank() && ext.mirrorPrimary) ext.layoutId = layout.id
        }
        config.general.kioskUrl = ""
        saveConfig(context, config)
        Log.i(TAG, "Adopted the configured URL as layout ${layout.id}")
        return config
    }

    /** Copies a configuration stored in SharedPreferences into the database. */
    private fun migrateFromPreferences(context: Context, store: ConfigStore): String? {
        val legacy = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CONFIG_KEY, null) ?: return null
        Log.i(TAG, "Migrating configuration from SharedPreferences into the database")
        store.save(legacy)
        return legacy
    }

}
