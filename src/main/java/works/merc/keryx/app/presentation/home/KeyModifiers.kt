package works.merc.keryx.app.presentation.home

/** The modifier keys held while a gesture lands. */
data class KeyModifiers(val shift: Boolean = false, val ctrl: Boolean = false, val meta: Boolean = false)
