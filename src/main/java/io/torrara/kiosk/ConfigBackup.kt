package io.torrara.kiosk

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.torrara.kiosk.media.MediaLibrary
import io.torrara.kiosk.schedule.ScheduleSlot

/**
 * Configuration backup — export the whole configuration as a single JSON envelope
 * and restore it from one.
 *
 * The envelope wraps the configuration together with the media index and the
 * schedule. Files themselves are not inlined.
 *
 * Importing a configuration replaces the panel's configuration. This object does
 * the writing; it does not ask.
 */
object ConfigBackup {

    private const val TAG = "ConfigBackup"

    /** Envelope for everything worth keeping: configuration, the media index, and the schedule. */
    private const val FORMAT_VERSION = 2

    /** Suggested file name for an export, stable enough to find in a folder. */
    fun suggestedFileName(config: KioskConfig): String {
        val base = config.admin.deviceName.ifBlank { "kiosk" }
            .replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-')
            .ifBlank { "kiosk" }
        return "torrara-kiosk-$base.json"
    }

    /** The current configuration as an exportable JSON envelope. */
    fun export(context: Context): String {
        val config = ConfigManager.loadConfig(context)
        val backup = Backup(
            backupVersion = FORMAT_VERSION,
            exportedAt = System.currentTimeMillis(),
            deviceName = config.admin.deviceName,
            config = config,
            media = MediaLibrary.index(context),
            schedule = ConfigStore.get(context).slotsAll(),
        )
        return Gson().toJson(backup)
    }

    /**
     * Bring a backup (or a bare configuration) in, replacing what this panel runs.
     * Returns the resulting configuration, or null when the payload is not one we
     * recognise — nothing is changed in that case.
     */
    fun import(context: Context, json: String): KioskConfig? {
        // An envelope wraps the configuration alongside the media index.
        val backup = runCatching { Gson().fromJson(json, Backup::class.java) }.getOrNull()
        if (backup != null && backup.backupVersion > 0) {
            val adopted = KioskConfig.fromJson(Gson().toJson(backup.config))
            if (adopted == null || adopted.admin == null) {
                Log.w(TAG, "Rejected an import: the envelope holds no readable configuration")
                return null
            }
            ConfigManager.saveConfig(context, adopted)
            // Carry the media index across too, so a restored panel still lists the
            // files it had before rather than starting empty.
            if (backup.media.isNotEmpty()) MediaLibrary.replaceIndex(context, backup.media)
            // Restore the schedule table when the backup carries one.
            if (backup.schedule.isNotEmpty()) ConfigStore.get(context).slotsReplaceAll(backup.schedule)
            MediaLibrary.reindex(context)
            Log.i(TAG, "Restored a v${backup.backupVersion} backup, ${backup.media.size} media rows")
            return adopted
        }
        // A bare configuration still works.
        val bare = KioskConfig.fromJson(json)
        if (bare == null) {
            Log.w(TAG, "Rejected an import: the payload is not a valid configuration")
            return null
        }
        ConfigManager.saveConfig(context, bare)
        return bare
    }

    /** A configuration together with its media counts. */
    data class Summary(
        val config: KioskConfig,
        val mediaCount: Int,
        val missingCount: Int,
    )

    data class Backup(
        /** 0 when the payload carries no envelope: a bare configuration. */
        @SerializedName("backupVersion") val backupVersion: Int = 0,
        @SerializedName("exportedAt") val exportedAt: Long = 0,
        @SerializedName("deviceName") val deviceName: String = "",
        @SerializedName("config") val config: KioskConfig = KioskConfig(),
        @SerializedName("media") val media: List<MediaLibrary.MediaItem> = emptyList(),
        /** The day plan. */
        @SerializedName("schedule") val schedule: List<ScheduleSlot> = emptyList(),
    )
}
