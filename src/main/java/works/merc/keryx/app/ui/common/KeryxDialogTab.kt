/*
 * Describes one dialog tab: the id used for selection, its label and its icon.
 */
package works.merc.keryx.app.ui.common

import org.jetbrains.compose.resources.DrawableResource

public data class KeryxDialogTab(val id: String, val label: String, val icon: DrawableResource)
