/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package works.merc.keryx.app.ui.home

private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
