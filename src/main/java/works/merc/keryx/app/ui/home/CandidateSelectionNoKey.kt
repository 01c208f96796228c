/*
 * Function value that returns null for any item it is given.
 */
package works.merc.keryx.app.ui.home

object CandidateSelectionNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
