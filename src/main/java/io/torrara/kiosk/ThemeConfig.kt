package io.torrara.kiosk

/**
 * Theme configuration for the kiosk
 */
data class ThemeConfig(
    val primaryColor: String,
    val secondaryColor: String,
    val accentColor: String,
    val backgroundColor: String,
    val textColor: String,
    val toolbarGradientStart: String,
    val toolbarGradientEnd: String
) {
    companion object {
        /**
         * Builds a new ThemeConfig on every call, so no instance is shared. Two results for the
         * same theme still compare equal because this is a data class.
         */
        fun getThemeConfig(theme: ThemeType): ThemeConfig {
            // This when has no else branch, so adding a ThemeType constant will not compile until
            // its palette is added here.
            return when (theme) {
                // In the giraffe palettes the toolbar gradient runs from primaryColor to
                // accentColor, so keep the gradient ends in step when changing either.
                ThemeType.GIRAFFE_ORANGE -> ThemeConfig(
                    primaryColor = "#FF8A65",      // Giraffe orange
                    secondaryColor = "#FF7043",    // Darker orange
                    accentColor = "#FF6E40",       // Vibrant accent
                    backgroundColor = "#FFF3E0",   // Light cream
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#FF8A65",
                    toolbarGradientEnd = "#FF6E40"
                )

                ThemeType.GIRAFFE_BROWN -> ThemeConfig(
                    primaryColor = "#8D6E63",      // Giraffe brown
                    secondaryColor = "#795548",    // Darker brown
                    accentColor = "#6D4C41",       // Deep brown accent  
                    backgroundColor = "#EFEBE9",   // Light tan
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#8D6E63",
                    toolbarGradientEnd = "#6D4C41"
                )

                // This is the only giraffe palette with dark text. White text would sit on yellow
                // toolbars here.
                ThemeType.GIRAFFE_YELLOW -> ThemeConfig(
                    primaryColor = "#FFD54F",      // Giraffe yellow
                    secondaryColor = "#FFCA28",    // Darker yellow
                    accentColor = "#FFB300",       // Amber accent
                    backgroundColor = "#FFFDE7",   // Light yellow
                    textColor = "#212121",         // Dark text for readability
                    toolbarGradientStart = "#FFD54F",
                    toolbarGradientEnd = "#FFB300"
                )

                ThemeType.GIRAFFE_GREEN -> ThemeConfig(
                    primaryColor = "#81C784",      // Giraffe green
                    secondaryColor = "#66BB6A",    // Darker green
                    accentColor = "#4CAF50",       // Green accent
                    backgroundColor = "#E8F5E9",   // Light green
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#81C784",
                    toolbarGradientEnd = "#4CAF50"
                )

                ThemeType.GIRAFFE_PURPLE -> ThemeConfig(
                    primaryColor = "#BA68C8",      // Giraffe purple
                    secondaryColor = "#AB47BC",    // Darker purple
                    accentColor = "#9C27B0",       // Purple accent
                    backgroundColor = "#F3E5F5",   // Light purple
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#BA68C8",
                    toolbarGradientEnd = "#9C27B0"
                )

                ThemeType.GIRAFFE_BLUE -> ThemeConfig(
                    primaryColor = "#64B5F6",      // Giraffe blue
                    secondaryColor = "#42A5F5",    // Darker blue
                    accentColor = "#2196F3",       // Blue accent
                    backgroundColor = "#E3F2FD",   // Light blue
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#64B5F6",
                    toolbarGradientEnd = "#2196F3"
                )

                // The system palettes end their gradient on secondaryColor, not on accentColor as
                // the giraffe palettes do.
                ThemeType.SYSTEM_PRIMARY -> ThemeConfig(
                    primaryColor = "#6200EE",      // Material Design Primary
                    secondaryColor = "#3700B3",    // Material Design Primary Dark
                    accentColor = "#03DAC6",       // Material Design Secondary
                    backgroundColor = "#FFFFFF",   // White background
                    textColor = "#FFFFFF",         // White text
                    toolbarGradientStart = "#6200EE",
                    toolbarGradientEnd = "#3700B3"
                )

                // The primary and accent colours of SYSTEM_PRIMARY swap roles here, and the text
                // turns black.
                ThemeType.SYSTEM_SECONDARY -> ThemeConfig(
                    primaryColor = "#03DAC6",      // Material Design Secondary
                    secondaryColor = "#018786",    // Material Design Secondary Dark
                    accentColor = "#6200EE",       // Material Design Primary
                    backgroundColor = "#F5F5F5",   // Light gray
                    textColor = "#000000",         // Black text
                    toolbarGradientStart = "#03DAC6",
                    toolbarGradientEnd = "#018786"
                )
            }
        }
    }
}
