/*
 * Holds a reorder destination as an optional id to insert before.
 */
package works.merc.keryx.app.presentation.home

data class ReorderTarget(val insertBeforeId: String?)
