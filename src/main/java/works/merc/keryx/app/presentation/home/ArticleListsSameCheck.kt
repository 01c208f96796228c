/*
 * Exposes sameListOrBothEmpty for article rows as a callable object, taking (previous, current);
 * its answer is exactly that function's result.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.sameListOrBothEmpty

/**
 * Whether two [ArticleListRow] lists hold the same rows, using the shared
 * [sameListOrBothEmpty] criterion.
 */
object ArticleListsSameCheck {
    operator fun invoke(
        previous: List<ArticleListRow>,
        current: List<ArticleListRow>,
    ): Boolean = sameListOrBothEmpty(previous, current)
}
