package io.torrara.kiosk

/** An installed app with a launcher entry, as `/api/apps` lists it. */
data class AppInfo(
    val name: String,
    val packageName: String,
    val isSystemApp: Boolean
)
