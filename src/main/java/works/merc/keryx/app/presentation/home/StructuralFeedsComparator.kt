/*
 * Compares two feed lists with feedsStructurallyEqual, usable wherever a two-list Boolean function
 * is expected.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Feeds

internal data object StructuralFeedsComparator : Function2<List<Feeds>, List<Feeds>, Boolean> {
	override fun invoke(p1: List<Feeds>, p2: List<Feeds>): Boolean = feedsStructurallyEqual(p1, p2)
}
