package works.merc.keryx.app.ui.home

/** A drag insertion marker: whether it is indented, and whether it is unpaired. */
data class InsertionMarker(val indented: Boolean, val unpaired: Boolean = false)
