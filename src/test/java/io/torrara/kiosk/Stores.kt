package io.torrara.kiosk

/**
 * Robolectric gives every test a fresh files directory, but [ConfigStore] and [ConfigManager] are
 * process-wide singletons: drop them so each test starts on an empty database.
 */
fun freshStores() {
    val field = ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ConfigStore?)?.close()
    field.set(null, null)
    ConfigManager.invalidate()
}
