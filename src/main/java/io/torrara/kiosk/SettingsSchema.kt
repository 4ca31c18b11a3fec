package io.torrara.kiosk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.torrara.kiosk.ui.ExternalDisplayManager
import io.torrara.kiosk.ui.SettingRow
import io.torrara.kiosk.ui.SettingsTab

/**
 * The settings tabs of [buildSettingsTabs] for the web panel: `GET /api/settings/schema` lists every
 * row with its current value, `POST /api/settings` sets rows by key through their own setters.
 * Action rows run nothing from the web.
 */
object SettingsSchema {

    /** Rows whose value only the native screen shows, as `getConfig` redacts them. */
    private val SECRET_KEYS = setOf("admin.adminPin", "admin.webPassword")

    /** The attached external displays as (key, label), the way [ExternalDisplayManager] keys them. */
    fun attachedDisplays(context: Context): List<Pair<String, String>> =
        ExternalDisplayManager(context).let { manager ->
            manager.externalDisplays().map { manager.keyFor(it) to (it.name ?: "External display") }
        }

    private fun tabs(context: Context, config: KioskConfig, onThemeModeChanged: (ThemeMode) -> Unit = {}): List<SettingsTab> =
        buildSettingsTabs(
            config, DeviceController.getDeviceStatus(context),
            onOpenWebConfig = {}, onChangeLauncher = {}, onGrantPermissions = {}, onOpenAppDrawer = {},
            onThemeModeChanged = onThemeModeChanged, onExportConfig = {}, onImportConfig = {},
            onSetAsHome = {}, onPickAllowedApps = {}, externalDisplays = attachedDisplays(context),
        )

    fun schemaJson(context: Context, config: KioskConfig): String = Gson().toJson(mapOf("tabs" to tabs(context, config).map { tab ->
        mapOf("title" to tab.title, "sections" to tab.sections.map { section ->
            mapOf("title" to section.title, "description" to section.description, "rows" to section.rows.map(::rowJson))
        })
    }))

    private fun rowJson(row: SettingRow): Map<String, Any> {
        val fields = linkedMapOf<String, Any>("key" to row.key, "label" to row.label)
        when (row) {
            is SettingRow.Input -> fields += mapOf("kind" to "input", "help" to row.help, "placeholder" to row.placeholder,
                "numeric" to row.numeric, "secret" to (row.secret || row.key in SECRET_KEYS), "limit" to row.limit, "value" to row.get())
            is SettingRow.Toggle -> fields += mapOf("kind" to "toggle", "help" to row.help, "value" to row.get())
            is SettingRow.Choice -> fields += mapOf("kind" to "choice", "help" to row.help, "value" to row.get(),
                "options" to row.options.map { mapOf("value" to it.value, "label" to it.label) })
            is SettingRow.Time -> fields += mapOf("kind" to "time", "help" to row.help, "empty" to row.empty, "value" to row.get())
            is SettingRow.Info -> fields += mapOf("kind" to "info", "value" to row.value())
            is SettingRow.Action -> fields += mapOf("kind" to "action", "help" to row.description)
        }
        if (row.key in SECRET_KEYS) fields.remove("value")
        return fields
    }

    /**
     * Sets each row the JSON object [body] names by key, saves, and returns the config; null when
     * no key applied. A blank PIN or password is skipped, since the schema sends neither out.
     */
    fun applyJson(context: Context, config: KioskConfig, body: String): KioskConfig? {
        val values = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        var themeMode: ThemeMode? = null
        var applied = 0
        for (row in tabs(context, config) { themeMode = it }.flatMap { it.sections }.flatMap { it.rows }) {
            val value = values.get(row.key)?.takeIf { it.isJsonPrimitive } ?: continue
            if (row.key in SECRET_KEYS && value.asString.isBlank()) continue
            when (row) {
                is SettingRow.Input -> row.set(value.asString)
                is SettingRow.Toggle -> row.set(value.asBoolean)
                is SettingRow.Choice -> row.set(value.asString)
                is SettingRow.Time -> row.set(value.asString)
                else -> continue
            }
            applied++
        }
        if (applied == 0) return null
        ConfigManager.saveConfig(context, config)
        // The web server answers off the main thread; night mode is switched on it.
        themeMode?.let { mode -> Handler(Looper.getMainLooper()).post { KioskApp.applyThemeMode(mode) } }
        return config
    }
}
