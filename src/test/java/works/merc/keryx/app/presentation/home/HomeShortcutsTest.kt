/*
 * Pins homeShortcutFor's mapping from a key, its modifiers and three flags (typing, refresh and
 * mac) to a HomeShortcut or null. The shortcut helper defaults to no modifiers, not typing,
 * refresh on and mac off, so each assertion names only what differs.
 */
package works.merc.keryx.app.presentation.home

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that turn a key press on Home into a shortcut. */
class HomeShortcutsTest {
    private fun shortcut(key: HomeKey, modifiers: KeyModifiers = KeyModifiers(), typing: Boolean = false, refresh: Boolean = true, mac: Boolean = false) =
        homeShortcutFor(key, modifiers, typing, refresh, mac)

    @Test
    fun whileTypingOnlyEscapeAndTheArrowsAreTaken() {
        assertEquals(HomeShortcut.Escape, shortcut(HomeKey.Escape, typing = true))
        assertEquals(HomeShortcut.Down, shortcut(HomeKey.Down, typing = true))
        // A letter and Delete give nothing while typing.
        assertEquals(null, shortcut(HomeKey.J, typing = true))
        assertEquals(null, shortcut(HomeKey.Delete, typing = true))
    }

    @Test
    fun modifiersChooseBetweenLetterShortcutsSearchAndRefresh() {
        assertEquals(HomeShortcut.NextArticle, shortcut(HomeKey.J))
        // Ctrl+K maps to nothing, while Ctrl+F is Search.
        assertEquals(null, shortcut(HomeKey.K, KeyModifiers(ctrl = true)))
        assertEquals(HomeShortcut.Search, shortcut(HomeKey.F, KeyModifiers(ctrl = true)))
        assertEquals(HomeShortcut.RefreshList, shortcut(HomeKey.R, KeyModifiers(shift = true, ctrl = true)))
        // Adding Meta to Ctrl+Shift+R, or turning the refresh flag off, drops RefreshList.
        assertEquals(null, shortcut(HomeKey.R, KeyModifiers(shift = true, ctrl = true, meta = true)))
        assertEquals(null, shortcut(HomeKey.R, KeyModifiers(shift = true, ctrl = true), refresh = false))
        // Space pages down; Shift+Space pages up.
        assertEquals(HomeShortcut.PageUp, shortcut(HomeKey.Space, KeyModifiers(shift = true)))
        assertEquals(HomeShortcut.PageDown, shortcut(HomeKey.Space))
    }

    @Test
    fun renameIsF2ElsewhereAndEnterOnMacOs() {
        assertEquals(HomeShortcut.RenameFeedListItem, shortcut(HomeKey.F2))
        // Enter renames only with mac set; otherwise F2 does.
        assertEquals(null, shortcut(HomeKey.Enter))
        assertEquals(HomeShortcut.RenameFeedListItem, shortcut(HomeKey.Enter, mac = true))
        assertEquals(HomeShortcut.DeleteFeedListItem, shortcut(HomeKey.Backspace))
    }
}
