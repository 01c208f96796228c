package works.merc.keryx.app.domain

/**
 * A suspend body that does nothing.
 */
internal suspend fun noOpSuspend() {}
