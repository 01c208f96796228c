/*
 * Android implementation of the platform context-menu hooks, built on a Material3 DropdownMenu.
 * The long-press modifier watches touches in pointerInput and, once a press is confirmed, stores
 * the press position and an item snapshot in Compose state, which the composition reads to show
 * the menu at that spot. The anchor variant gives its content an open callback that takes the same
 * snapshot. In both, items are built from the latest lambda only when the menu opens, and an empty
 * list opens nothing. NativeMenuContent draws entries for both and handles submenus in place.
 */
package works.merc.keryx.app.platform

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.i18n.checkedStateDescription
import works.merc.keryx.app.ui.i18n.uncheckedStateDescription

/**
 * 長押しで app 内ドロップダウンメニュー `items` を開く。タップはそのまま子へ届く。
 *
 * 開く瞬間に haptic（長押し確定のフィードバック）。長押しが確定したら、指が離れるまで
 * `Initial` パス＝子より先に下りイベントを消費するので、子の `clickable` 等には届かない。
 *
 * @param onOpen runs each time a long press is confirmed, before the items are built.
 * @param hitTest null でなければ、長押し開始座標でこれが true を返す時だけメニューを開く。
 */
@Composable
fun Modifier.nativeContextMenu(
    items: () -> List<NativeMenuEntry>,
    onOpen: () -> Unit = {},
    hitTest: ((Offset) -> Boolean)? = null,
): Modifier {
    // Written from the gesture coroutine and read during composition, so setting it to true is
    // what makes the menu appear.
    var menuExpanded by remember { mutableStateOf(false) }
    var currentItems by remember { mutableStateOf(listOf<NativeMenuEntry>()) }
    var pressOffset by remember { mutableStateOf(Offset.Zero) }
    val haptic = LocalHapticFeedback.current
    // 開いた後の操作で再コンポーズしても、開いた時点のキャプチャに固定しない
    val latestItems by rememberUpdatedState(items)
    val latestOnOpen by rememberUpdatedState(onOpen)

    // The offset Box exists only while the menu is open; dismissing removes it completely.
    if (menuExpanded) {
        // 長押し位置からそのまま展開する
        Box(Modifier.offset { IntOffset(pressOffset.x.toInt(), pressOffset.y.toInt()) }) {
            DropdownMenu(expanded = true, onDismissRequest = { menuExpanded = false }) {
                // Passed as onDismiss, so clicking an item runs its action and then closes the
                // menu.
                NativeMenuContent(currentItems) { menuExpanded = false }
            }
        }
    }

    // 標準の長押しタイムアウトまで押し続け、touch slop を超えて動かなければ長押しとみなす
    return pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets a long press be seen even when a child clickable has
            // already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val touchSlop = viewConfiguration.touchSlop
            // 離上・消費・移動でタイムアウト前に抜けたら非 null、押したままタイムアウトしたら null
            val longPressed = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // Any early return makes the block return Unit, which is non-null, so longPressed
                // becomes false. For example, with a touch slop of 8 px, moving 10 px before the
                // timeout cancels the press.
                while (true) {
                    val event = awaitPointerEvent()
                    // If the original pointer is no longer in the event, the press counts as
                    // cancelled.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull
                    if (change.changedToUpIgnoreConsumed() || change.isConsumed) return@withTimeoutOrNull
                    if ((change.position - down.position).getDistance() >= touchSlop) return@withTimeoutOrNull
                }
            } == null
            if (!longPressed) return@awaitEachGesture
            // hitTest gets the position where the finger went down, not where it is now.
            if (hitTest != null && !hitTest(down.position)) return@awaitEachGesture
            // onOpen runs first, so the items see what it did (a row it selects). Items are built
            // when the long press is confirmed, through the latest lambda, not the one from
            // composition.
            latestOnOpen()
            val built = latestItems()
            // With an empty list there is no haptic and no menu, but the loop below still consumes
            // the gesture until release.
            if (built.isNotEmpty()) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // pressOffset is in the modifier's local pixels; the Box offset truncates it, so
                // 12.7 becomes 12.
                pressOffset = down.position
                currentItems = built
                menuExpanded = true
            }
            // 指が離れるまで消費して、子の clickable に渡さない
            while (true) {
                // The Initial pass runs before children see the event, so consuming here keeps the
                // release from reaching them as a click.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                change.consume()
                // Returning ends this gesture, and awaitEachGesture then waits for the next down.
                if (change.changedToUpIgnoreConsumed()) return@awaitEachGesture
            }
        }
    }
}

/**
 * `content` に渡す `onOpen` を呼ぶとドロップダウンメニューを開く（項目が空なら開かない）。
 */
@Composable
fun NativeMenuAnchor(
    items: () -> List<NativeMenuEntry>,
    content: @Composable (onOpen: () -> Unit) -> Unit,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    var currentItems by remember { mutableStateOf(listOf<NativeMenuEntry>()) }
    val latestItems by rememberUpdatedState(items)
    Box {
        // Each call builds items again from the latest lambda; a call that yields an empty list
        // leaves the menu closed.
        content {
            val built = latestItems()
            if (built.isNotEmpty()) {
                currentItems = built
                menuExpanded = true
            }
        }
        // Always composed inside the Box, so the menu is anchored to the content's bounds.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            NativeMenuContent(currentItems) { menuExpanded = false }
        }
    }
}

/** content をそのまま表示する。 */
@Composable
fun NativeTextSelectionContextMenu(content: @Composable () -> Unit) = content()

@Composable
private fun NativeMenuContent(items: List<NativeMenuEntry>, onDismiss: () -> Unit) {
    // サブメニューは同じパネル内で項目を差し替えて表示する（先頭に戻るヘッダ行＋項目）
    var submenu by remember { mutableStateOf<NativeSubMenu?>(null) }
    // A local copy of the delegated state allows the smart cast below.
    val current = submenu
    if (current != null) {
        // This header always returns to the top-level items, even from a nested submenu, because
        // choosing a submenu replaces the state instead of stacking it.
        DropdownMenuItem(
            text = { Text(current.label) },
            onClick = { submenu = null },
            leadingIcon = {
                KeryxIcon(KeryxIcons.arrowBackOutlined, null, modifier = Modifier.size(18.dp))
            },
        )
        HorizontalDivider()
    }
    // While a submenu is selected, its items fully replace the root list in the same panel.
    val entries = current?.items ?: items
    entries.forEach { entry ->
        when (entry) {
            is NativeMenuItem ->
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = {
                        entry.onClick()
                        onDismiss()
                    },
                    enabled = entry.enabled,
                )
            is NativeCheckMenuItem -> {
                // チェック状態を支援技術の読み上げにも伝える（視覚の check アイコンだけに頼らない）
                val stateDescriptionText = if (entry.checked) checkedStateDescription() else uncheckedStateDescription()
                // Actions run before onDismiss, so a check item's action sees the menu still open.
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = {
                        entry.onClick()
                        onDismiss()
                    },
                    modifier = Modifier.semantics { stateDescription = stateDescriptionText },
                    leadingIcon = {
                        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                            // The fixed 24 dp box is drawn even when unchecked, so labels stay
                            // aligned across checked and unchecked rows.
                            if (entry.checked) KeryxIcon(KeryxIcons.checkOutlined, null)
                        }
                    },
                    enabled = entry.enabled,
                )
            }
            is NativeSubMenu ->
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = { submenu = entry },
                    trailingIcon = {
                        KeryxIcon(KeryxIcons.chevronRightOutlined, null, modifier = Modifier.size(18.dp))
                    },
                )
            // NativeMenuSeparator is matched by equality, unlike the type checks above.
            NativeMenuSeparator -> HorizontalDivider()
        }
    }
}
