/*
 * Maps a lazy-list index to a key derived from items[index].
 */
package works.merc.keryx.app.ui.home

internal class LazyItemKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key.invoke(items.get(index))
  }

}
