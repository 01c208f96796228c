/*
 * Maps a list index to the content type of that item, which may be null.
 */
package works.merc.keryx.app.ui.home

private class ItemContentTypeFunction(
  private val contentType: (Any?) -> Any?,

  private val items: List<Any?>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
