package works.merc.keryx.app.ui.home

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import works.merc.keryx.app.platform.isMacOs
import works.merc.keryx.app.presentation.home.HomeKey
import works.merc.keryx.app.presentation.home.HomeShortcut
import works.merc.keryx.app.presentation.home.homeShortcutFor
import works.merc.keryx.app.presentation.home.KeyModifiers

/**
 * Wires the keyboard layer onto [Modifier] via [onPreviewKeyEvent]. The
 * **decoder** lives in pure Kotlin so it's testable without a Compose UI
 * harness.
 *
 * Mechanism:
 *  - [Modifier.onPreviewKeyEvent] sees every key event before focused
 *    descendants (URL bar, search field, etc.). Returning `true` consumes
 *    the event so it does not bubble further.
 *  - The owned decoder [works.merc.keryx.app.presentation.home.homeShortcutFor]
 *    returns a [HomeShortcut] (or null) given the key, modifiers, and
 *    whether a text input has focus. This modifier feeds it with the
 *    event's key + modifier toggles, then dispatches to lambdas.
 *
 * Modal-less:
 *  - `onEscape` returns true when the host consumed the press (e.g., the
 *    search-open branch closing the search field); returns false otherwise
 *    so Escape continues to flow to default handlers.
 *  - When `onFeedListRename` / `onFeedListDelete` are null, their shortcuts
 *    return false so the keypress can propagate.
 */
fun Modifier.homeKeyboardShortcuts(
    /**
     * True when a text input is focused (search field, quick-add URL bar).
     * Passed into [homeShortcutFor] so reader-navigation keys are gated away.
     */
    textInputFocused: Boolean,
    onEscape: () -> Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onNextArticle: () -> Unit,
    onPreviousArticle: () -> Unit,
    onFeedListRename: (() -> Unit)?,
    onFeedListDelete: (() -> Unit)?,
    onSearch: () -> Unit,
    onPageUp: () -> Unit = {},
    onPageDown: () -> Unit = {},
    onHome: () -> Unit = {},
    onEnd: () -> Unit = {},
    /**
     * Fired on every key-down (other than a decoded Escape) while no text
     * input has focus, and on every recognized shortcut while one does.
     * Called before the shortcut is dispatched.
     */
    onKeyboardEngaged: () -> Unit = {},
    /**
     * Refresh-the-visible-list shortcut host hook. Null disables the
     * refresh-list shortcut in the decoder.
     */
    onRefreshList: (() -> Unit)? = null,
    isMacOs: Boolean = isMacOs(),
): Modifier =
    this.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

        // Decode via the owned mapping table. Library-type → owned-enum
        // conversion is contained in [Key.toHomeKey]; the decoder is
        // Compose-free.
        val shortcut =
            homeShortcutFor(
                key = event.key.toHomeKey(),
                modifiers =
                    KeyModifiers(
                        shift = event.isShiftPressed,
                        ctrl = event.isCtrlPressed,
                        meta = event.isMetaPressed,
                    ),
                textInputFocused = textInputFocused,
                refreshListAvailable = onRefreshList != null,
                isMacOs = isMacOs,
            )

        // Escape consumes the event only when the host actually closed
        // something, and never flips the keyboard-engaged flag.
        if (shortcut == HomeShortcut.Escape) return@onPreviewKeyEvent onEscape()

        // The keyboard-engaged flag flips unless a text input is focused
        // and nothing was decoded.
        if (textInputFocused && shortcut == null) {
            // Nothing reader-shaped to dispatch and the field will
            // handle its own typing. Don't claim the event.
            return@onPreviewKeyEvent false
        }
        // Reached on every key-down when no text input is focused, even if nothing was decoded,
        // but with a focused input only for a decoded shortcut. The hook always runs before the
        // action.
        onKeyboardEngaged()
        when (shortcut) {
            // Unreachable because Escape returns above. The branch exists only because the `when`
            // is used as a value and must cover every case.
            HomeShortcut.Escape -> false
            // The hooks return Unit, so `.let { true }` turns each call into "consumed".
            HomeShortcut.Search -> onSearch().let { true }
            HomeShortcut.RefreshList -> onRefreshList?.invoke().let { true }
            HomeShortcut.Down -> onDown().let { true }
            HomeShortcut.Up -> onUp().let { true }
            HomeShortcut.Left -> onLeft().let { true }
            HomeShortcut.Right -> onRight().let { true }
            HomeShortcut.PageUp -> onPageUp().let { true }
            HomeShortcut.PageDown -> onPageDown().let { true }
            HomeShortcut.Home -> onHome().let { true }
            HomeShortcut.End -> onEnd().let { true }
            HomeShortcut.NextArticle -> onNextArticle().let { true }
            HomeShortcut.PreviousArticle -> onPreviousArticle().let { true }
            // With a hook present, `invoke()` yields Unit (non-null), so `?.let` gives true. A
            // null hook short-circuits to false, and the press propagates to other handlers.
            HomeShortcut.RenameFeedListItem -> onFeedListRename?.invoke()?.let { true } ?: false
            HomeShortcut.DeleteFeedListItem -> onFeedListDelete?.invoke()?.let { true } ?: false
            // No shortcut and no focused input: the press is left unconsumed, though
            // `onKeyboardEngaged` has already fired.
            null -> false
        }
    }

/**
 * Folds the library `Key` enum into the owned [HomeKey] enum so the
 * decoder ([works.merc.keryx.app.presentation.home.homeShortcutFor]) needs
 * no Compose dependency.
 */
fun Key.toHomeKey(): HomeKey =
    when (this) {
        // Any key not listed falls to `HomeKey.Other`, so a new shortcut key needs an entry here
        // as well as in the decoder.
        Key.Escape -> HomeKey.Escape
        // Arrow up / down map to the matching HomeKey slots.
        Key.DirectionUp, Key.DirectionDown -> HomeKey.Up.takeIf { this == Key.DirectionUp }
            ?: HomeKey.Down
        Key.DirectionLeft -> HomeKey.Left
        Key.DirectionRight -> HomeKey.Right
        // Page navigation.
        Key.PageUp -> HomeKey.PageUp
        Key.PageDown -> HomeKey.PageDown
        Key.Spacebar -> HomeKey.Space
        // Home / End keys.
        Key.MoveHome -> HomeKey.Home
        Key.MoveEnd -> HomeKey.End
        // Letters map by key alone. Shift, Ctrl and Meta travel separately in `KeyModifiers`, so
        // Shift+J arrives as `HomeKey.J` with `shift = true`.
        Key.J -> HomeKey.J
        Key.K -> HomeKey.K
        Key.F -> HomeKey.F
        Key.R -> HomeKey.R
        Key.F2 -> HomeKey.F2
        Key.Enter -> HomeKey.Enter
        // Delete and Backspace stay distinct here, so the decoder can treat them differently.
        Key.Delete -> HomeKey.Delete
        Key.Backspace -> HomeKey.Backspace
        else -> HomeKey.Other
    }
