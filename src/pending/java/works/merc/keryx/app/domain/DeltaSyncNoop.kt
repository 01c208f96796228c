/*
 * Declares a private suspending function whose body is empty, so it does nothing.
 */
package works.merc.keryx.app.domain

private suspend fun deltaSyncNoop() {}
