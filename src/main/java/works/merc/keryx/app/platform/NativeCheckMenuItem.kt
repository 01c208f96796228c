package works.merc.keryx.app.platform

/**
 * A leaf menu item carrying a checked state rendered as a checkbox.
 */
data class NativeCheckMenuItem(
    override val label: String,
    val checked: Boolean,
    val shortcut: NativeMenuShortcut? = null,
    val enabled: Boolean = true,
    override val onClick: () -> Unit,
) : NativeMenuLeaf
