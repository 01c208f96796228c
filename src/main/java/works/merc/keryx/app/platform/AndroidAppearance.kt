package works.merc.keryx.app.platform

/**
 * The OS light/dark mode, as last published by the platform layer.
 */
internal object AndroidAppearance {
    /** Whether the OS is in dark mode right now. */
    @Volatile
    var isDark: Boolean = false
}
