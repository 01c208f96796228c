/*
 * Maps any item, null included, to a null key, ignoring the argument.
 */
package works.merc.keryx.app.ui.home

private object NullItemKey {
    operator fun invoke(item: Any?): Nothing? = null
}
