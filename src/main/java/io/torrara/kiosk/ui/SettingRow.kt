package io.torrara.kiosk.ui

/** One tab of the settings screen: a title over its sections. */
class SettingsTab(val title: String, val sections: List<SettingSection>)

/** A titled group of rows with a line on what they are for. */
class SettingSection(val title: String, val description: String, val rows: List<SettingRow>)

/**
 * One setting, bound to the live config through its own getter and setter. The key names the row
 * on the native screen and in the web schema.
 */
sealed class SettingRow(val key: String, val label: String) {

    class Input(
        key: String,
        label: String,
        val help: String = "",
        val placeholder: String = "",
        val numeric: Boolean = false,
        val secret: Boolean = false,
        /** The longest entry accepted; 0 for no limit. */
        val limit: Int = 0,
        val get: () -> String,
        val set: (String) -> Unit,
    ) : SettingRow(key, label)

    class Toggle(
        key: String,
        label: String,
        val help: String = "",
        val get: () -> Boolean,
        val set: (Boolean) -> Unit,
    ) : SettingRow(key, label)

    class Choice(
        key: String,
        label: String,
        val help: String = "",
        val options: List<Option>,
        val get: () -> String,
        val set: (String) -> Unit,
    ) : SettingRow(key, label) {
        class Option(val value: String, val label: String)
    }

    /** A time of day as "HH:mm", or blank, shown as [empty]. */
    class Time(
        key: String,
        label: String,
        val help: String = "",
        val empty: String = "",
        val get: () -> String,
        val set: (String) -> Unit,
    ) : SettingRow(key, label)

    /** A read-only value, with an optional status icon and a theme attr for its colour. */
    class Info(
        key: String,
        label: String,
        val value: () -> String,
        val statusIcon: Int = 0,
        val statusTone: (() -> Int)? = null,
    ) : SettingRow(key, label)

    class Action(
        key: String,
        label: String,
        val description: String,
        val iconRes: Int,
        val destructive: Boolean = false,
        val invoke: () -> Unit,
    ) : SettingRow(key, label)
}
