/*
 * The app menu where the platform has no menu bar: a kebab button in the feed list's top bar whose
 * items send MenuCommands through the MenuController.
 */
package works.merc.keryx.app.ui.menu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource as androidStringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.platform.NativeMenuAnchor
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.NativeMenuSeparator
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.menu_file_add_feed
import works.merc.keryx.app.resources.menu_file_add_folder
import works.merc.keryx.app.resources.menu_file_add_tag
import works.merc.keryx.app.resources.menu_help_about
import works.merc.keryx.app.resources.menu_settings
import works.merc.keryx.app.resources.menu_view_search
import works.merc.keryx.app.ui.common.TooltipIconButton

/**
 * Holds a single stateless composable; all state lives in the injected MenuController.
 */
object NativeAppMenu {
    /** The kebab menu: add feed, folder or tag, search, Settings and About. */
    @Composable
    fun AnchoredMenuIfAvailable() {
        // Clicks only hand commands to the controller; the screens collecting
        // MenuController.commands do the work.
        val controller: MenuController = koinInject()
        // A null entry stands for a separator, and list order is menu order: the four add and
        // search items, a separator, then Settings and About.
        val entries = listOf(
            stringResource(Res.string.menu_file_add_feed) to MenuCommand.AddFeed,
            stringResource(Res.string.menu_file_add_folder) to MenuCommand.AddFolder,
            stringResource(Res.string.menu_file_add_tag) to MenuCommand.AddTag,
            stringResource(Res.string.menu_view_search) to MenuCommand.FocusSearch,
            null,
            stringResource(Res.string.menu_settings) to MenuCommand.OpenSettings,
            stringResource(Res.string.menu_help_about) to MenuCommand.About,
        )
        // The label comes from AppCompat's own overflow description string rather than the app's
        // resources, so it follows the platform library's translation; it serves as both tooltip
        // and icon description.
        val moreLabel = androidStringResource(androidx.appcompat.R.string.abc_action_menu_overflow_description)
        // Each pair becomes an item whose click sends its command, and each null becomes
        // NativeMenuSeparator. The anchor's content gets onOpen, which the button calls to show
        // the menu.
        NativeMenuAnchor(
            items = {
                entries.map { entry ->
                    entry?.let { (label, command) -> NativeMenuItem(label, onClick = { controller.send(command) }) }
                        ?: NativeMenuSeparator
                }
            },
        ) { onOpen ->
            TooltipIconButton(tooltip = moreLabel, onClick = onOpen) {
                // The content description repeats the tooltip label, so screen readers announce
                // the same text that the tooltip shows.
                Icon(Icons.Filled.MoreVert, contentDescription = moreLabel)
            }
        }
    }
}
