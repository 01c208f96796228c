/*
 * Maps a list index to the key of the item at that index.
 */
package works.merc.keryx.app.ui.home

private class ItemKeyFunction(
  private val key: (Any?) -> Any,

  private val items: List<Any?>,
) : (Int) -> Any {
  override operator fun invoke(index: Int): Any = key(items[index])
}
