/*
 * Maps a lazy-list index to a key by computing key(items[index]).
 */
package works.merc.keryx.app.ui.home

class CandidateSelectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
