/*
 * Resets the process-wide configuration state before a test. It waits briefly for any lingering
 * discovery thread, closes and clears the ConfigStore singleton through reflection, and then drops
 * ConfigManager's cached copy.
 */
package io.torrara.kiosk

/**
 * Robolectric gives every test a fresh files directory, but [ConfigStore] and [ConfigManager] are
 * process-wide singletons: drop them so each test starts on an empty database.
 */
fun freshStores() {
    // A stopped service's discovery thread may read the configuration once more on its way out; it
    // ends before the stores are dropped, so it cannot put the last test's copy back.
    Thread.getAllStackTraces().keys.filter { it.name == "ssdp-responder" }.forEach { it.join(2000) }
    val field = ConfigStore::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as ConfigStore?)?.close()
    field.set(null, null)
    ConfigManager.invalidate()
}
