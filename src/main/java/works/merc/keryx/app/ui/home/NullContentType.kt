/*
 * Acts as a content-type function that returns null for every item, whatever its value.
 */
package works.merc.keryx.app.ui.home

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
