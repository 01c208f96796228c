/*
 * Maps a key and its modifiers to a home shortcut, or null when the key has no shortcut; Escape is
 * checked first, then a text-focus gate, then modifier chords, then plain keys.
 */
package works.merc.keryx.app.presentation.home

/**
 * ホームのキーボードショートカット。文字キー（J / K / 名前変更 / 削除）は Ctrl・Meta を押していないときだけ有効。
 * Ctrl または Meta + F で検索。Ctrl+Shift+R は一覧更新が可能なときの一覧更新。Escape は検索入力中でも閉じる用。
 */
fun renameHomeKey(isMacOs: Boolean): HomeKey = if (isMacOs) HomeKey.Enter else HomeKey.F2

fun homeShortcutFor(
    key: HomeKey,
    modifiers: KeyModifiers,
    textInputFocused: Boolean,
    refreshListAvailable: Boolean,
    isMacOs: Boolean,
): HomeShortcut? {
    if (key == HomeKey.Escape) return HomeShortcut.Escape
    // Returning here lets only Up and Down move the list while typing, so even Ctrl+F is ignored.
    if (textInputFocused) {
        return when (key) {
            HomeKey.Down -> HomeShortcut.Down
            HomeKey.Up -> HomeShortcut.Up
            else -> null
        }
    }
    val charShortcutsOk = !modifiers.ctrl && !modifiers.meta
    if ((modifiers.meta || modifiers.ctrl) && key == HomeKey.F) return HomeShortcut.Search
    // Meta must be up, so Ctrl+Shift+Meta+R falls through to the when and yields null.
    if (refreshListAvailable && modifiers.ctrl && modifiers.shift && modifiers.meta.not() && key == HomeKey.R) {
        return HomeShortcut.RefreshList
    }
    return when (key) {
        HomeKey.Down -> HomeShortcut.Down
        HomeKey.Up -> HomeShortcut.Up
        HomeKey.Left -> HomeShortcut.Left
        HomeKey.Right -> HomeShortcut.Right
        HomeKey.PageUp -> HomeShortcut.PageUp
        HomeKey.PageDown -> HomeShortcut.PageDown
        // Space pages down and Shift+Space pages up, with Ctrl and Meta not checked.
        HomeKey.Space -> if (modifiers.shift) HomeShortcut.PageUp else HomeShortcut.PageDown
        HomeKey.Home -> HomeShortcut.Home
        HomeKey.End -> HomeShortcut.End
        HomeKey.J -> if (charShortcutsOk) HomeShortcut.NextArticle else null
        HomeKey.K -> if (charShortcutsOk) HomeShortcut.PreviousArticle else null
        // This branch is computed at call time: Enter renames on macOS and F2 elsewhere.
        renameHomeKey(isMacOs) -> if (charShortcutsOk) HomeShortcut.RenameFeedListItem else null
        HomeKey.Delete, HomeKey.Backspace ->
            if (charShortcutsOk) HomeShortcut.DeleteFeedListItem else null
        else -> null
    }
}
