/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package works.merc.keryx.app.ui.home

private class ItemTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
