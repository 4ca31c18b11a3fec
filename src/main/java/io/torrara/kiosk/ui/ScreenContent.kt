package io.torrara.kiosk.ui

import io.torrara.kiosk.ScreenLayout

/**
 * What the full-screen host should render right now: the setup screen, a tour page, or a page
 * rendered with a layout.
 */
sealed class ScreenContent {
    /** Setup screen. */
    object Setup : ScreenContent()

    /** Tour page at [url]. */
    data class Tour(val url: String) : ScreenContent()

    /** Page at [url] rendered with the given [layout]. */
    data class Layout(
        val url: String,
        val layout: ScreenLayout
    ) : ScreenContent()
}
