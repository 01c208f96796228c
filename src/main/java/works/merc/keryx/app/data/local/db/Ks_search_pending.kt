/*
 * Carries a single rowid, a one-column row read as a Long.
 */
package works.merc.keryx.app.data.local.db

data class Ks_search_pending(
    val rowid: Long,
)
