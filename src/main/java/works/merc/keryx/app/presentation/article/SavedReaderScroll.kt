package works.merc.keryx.app.presentation.article

/**
 * A scroll position ready to write, bound to the document it was taken against.
 */
data class SavedReaderScroll(val documentKey: String, val fraction: Double)
