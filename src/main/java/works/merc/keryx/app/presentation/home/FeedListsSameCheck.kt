/*
 * Exposes sameListOrBothEmpty for Feeds rows as a callable object; its answer is exactly
 * sameListOrBothEmpty(previous, current).
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.sameListOrBothEmpty

/**
 * Whether two [Feeds] lists hold the same rows, using the shared
 * [sameListOrBothEmpty] criterion.
 */
object FeedListsSameCheck {
    operator fun invoke(
        previous: List<Feeds>,
        current: List<Feeds>,
    ): Boolean = sameListOrBothEmpty(previous, current)
}
