package works.merc.keryx.app.core

/** The colour theme the user chose: follow the system, or always light or dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
