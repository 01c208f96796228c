package works.merc.keryx.app.core

/** The colour scheme the app uses; [SYSTEM] follows the device's dark-mode setting. */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
