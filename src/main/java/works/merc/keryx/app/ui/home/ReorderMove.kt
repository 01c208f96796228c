package works.merc.keryx.app.ui.home

/** A labelled keyboard reorder action. */
data class ReorderMove(val label: String, val run: () -> Unit)
