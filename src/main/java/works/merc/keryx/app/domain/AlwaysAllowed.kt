package works.merc.keryx.app.domain

/** Automatic-refresh policy that always allows the refresh. */
private val AlwaysAllowed: suspend () -> Boolean = { true }
