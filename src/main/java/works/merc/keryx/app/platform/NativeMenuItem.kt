package works.merc.keryx.app.platform

/**
 * A plain clickable leaf menu item with an optional [shortcut]; [enabled] defaults on.
 */
data class NativeMenuItem(
    override val label: String,
    val shortcut: NativeMenuShortcut? = null,
    val enabled: Boolean = true,
    override val onClick: () -> Unit,
) : NativeMenuLeaf
