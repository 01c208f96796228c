/*
 * Pairs an article filter with narrowing flags and lets the filter's id follow an id remap.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.IdRemap

/**
 * Which articles a list shows: the [filter] scope plus the unread/starred
 * [narrowing] flags.
 */
data class ListScope(val filter: ArticleFilter, val narrowing: ListNarrowing) {
    /**
     * This scope with its filter's entity id rewritten through [remap] (see [IdRemapping]).
     * The narrowing flags carry no id. An unaffected filter comes back the same object.
     */
    fun remappedBy(remap: IdRemap): ListScope {
        val rewritten = remap.filter(filter)
        // The filter is compared by equality. A changed filter is copied into a new scope, and the
        // narrowing flags are kept as they are.
        return if (rewritten == filter) this else copy(filter = rewritten)
    }
}
