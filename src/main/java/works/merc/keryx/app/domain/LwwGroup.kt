package works.merc.keryx.app.domain

/**
 * One last-writer-wins merge group: a timestamp column ([stamp]) and the data column(s) it
 * governs ([values]).
 */
data class LwwGroup(
    val stamp: String,
    val values: List<String>,
    val bodyFirst: Boolean = false,
) {
    /** Stamp first, then the values. */
    val columns: List<String> get() = listOf(stamp) + values
}
