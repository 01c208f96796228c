package works.merc.keryx.app.ui.home

/**
 * A drag insertion marker: whether it starts at the feed-row indent ([stripFromX]), and whether it
 * is unpaired ([atTop]: no neighbouring row draws the other half of the gap).
 */
data class InsertionMarker(val stripFromX: Boolean, val atTop: Boolean = false)
