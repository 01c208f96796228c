package works.merc.keryx.app.platform

/** A menu entry that opens further [items] under its [label]. */
data class NativeSubMenu(
    override val label: String,
    val items: List<NativeMenuEntry>,
) : NativeMenuEntry
