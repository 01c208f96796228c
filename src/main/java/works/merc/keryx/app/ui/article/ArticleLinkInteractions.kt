/*
 * Renders annotated text whose clickable link annotations show their URL in a small popup near the
 * pointer while hovered, and offer a native context menu for opening or copying that URL. The
 * composable keeps the latest text layout in state; hover handling and the context-menu hit test
 * both pass it to resolveLinkUrlAtOffset to find the link under a position. The hit test stores
 * the found URL, and the menu item builder reads it afterwards, so the hit test must run before
 * the items are built.
 */
package works.merc.keryx.app.ui.article

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.launch
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.platform.ClipboardEntries
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.nativeContextMenu
import works.merc.keryx.app.presentation.home.isHttpOrHttpsUrl
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.menu_copy_link_address
import works.merc.keryx.app.resources.menu_open_link

/**
 * Measures the text to its constraints and overlays the hover popup at the cursor without changing
 * the composable's own size.
 */
@Composable
fun LinkText(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    softWrap: Boolean = true,
) {
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keyed on text so a stale hover popup is cleared when the content changes.
    var hoveredUrl by remember(text) { mutableStateOf<String?>(null) }
    var cursor by remember { mutableStateOf(Offset.Zero) }
    val clipboard = LocalClipboard.current
    val coroutineScope = rememberCoroutineScope()
    var contextMenuLinkUrl by remember { mutableStateOf<String?>(null) }
    val openLinkLabel = stringResource(Res.string.menu_open_link)
    val copyLinkAddress = stringResource(Res.string.menu_copy_link_address)

    // The remembered lambdas below read text and layout through these holders, so they always see
    // the latest values without being recreated.
    val currentText = rememberUpdatedState(text)
    val currentLayout = rememberUpdatedState(layout)
    // Remembers the link under the context-menu position so the menu items can act on it.
    val resolveContextMenuLink: (Offset) -> Boolean = remember(currentText, currentLayout) {
        { position: Offset ->
            val url = resolveLinkUrlAtOffset(currentText.value, currentLayout.value, position)
            // Stored as a side effect so contextMenuItems, which runs after the hit test, knows
            // which link was right-clicked.
            contextMenuLinkUrl = url
            url != null
        }
    }
    val currentResolveContextMenuLink = rememberUpdatedState(resolveContextMenuLink)

    val contextMenuItems: () -> List<NativeMenuItem> =
        remember(openLinkLabel, copyLinkAddress, coroutineScope, clipboard) {
            {
                // Read when the menu is built; a null means the hit test found no link, so no
                // items are offered.
                val url = contextMenuLinkUrl
                if (url != null) listOf(
                    NativeMenuItem(
                        label = openLinkLabel,
                        onClick = { if (isHttpOrHttpsUrl(url)) BrowserOpener.open(url) },
                    ),
                    NativeMenuItem(
                        label = copyLinkAddress,
                        onClick = {
                            coroutineScope.launch {
                                // setClipEntry suspends, so it runs in the composition's coroutine
                                // scope.
                                clipboard.setClipEntry(ClipboardEntries.ofText(url))
                            }
                        },
                    ),
                ) else emptyList()
            }
        }

    // The caller's modifier comes first, then the context menu is chained after it.
    val contextMenuModifier = modifier.then(
        Modifier.nativeContextMenu(
            items = contextMenuItems,
            hitTest = remember(currentResolveContextMenuLink) {
                { position: Offset -> currentResolveContextMenuLink.value(position) }
            },
        ),
    )

    Layout(
        modifier = contextMenuModifier.pointerInput(text) {
            awaitEachGesture {
                while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                        PointerEventType.Enter, PointerEventType.Move,
                        PointerEventType.Press, PointerEventType.Release,
                        -> {
                            // Only the first pointer's position drives the cursor and hover
                            // lookup.
                            val position = event.changes.first().position
                            cursor = position
                            // Any pressed pointer hides the popup, so it does not follow a press
                            // or drag.
                            hoveredUrl = if (event.changes.any { it.pressed }) {
                                null
                            } else {
                                resolveLinkUrlAtOffset(text, layout, position)
                            }
                        }

                        // Leaving the component always hides the popup.
                        PointerEventType.Exit -> hoveredUrl = null
                    }
                }
            }
        },
        content = {
            Text(
                text = text,
                style = style,
                color = color,
                textAlign = textAlign,
                softWrap = softWrap,
                onTextLayout = { layout = it },
            )
            hoveredUrl?.let { url ->
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Text(
                        text = url,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = TextStyle(
                            lineHeight = 16.sp,
                            fontSize = 12.sp,
                        ),
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val textPlaceable = measurables[0].measure(constraints)
        // Unbounded constraints keep a long URL from wrapping to the text's width; the popup may
        // draw outside the layout's bounds.
        val popupPlaceable = measurables.getOrNull(1)?.measure(Constraints())
        layout(textPlaceable.width, textPlaceable.height) {
            textPlaceable.placeRelative(0, 0)
            if (popupPlaceable != null) {
                // Placed at the last pointer position, shifted 20dp down, in this layout's
                // coordinates.
                popupPlaceable.placeRelative(
                    x = cursor.x.toInt(),
                    y = cursor.y.toInt() + 20.dp.roundToPx(),
                )
            }
        }
    }
}

/** Returns the clickable link URL at [offset], or null if none. No side effects. */
fun resolveLinkUrlAtOffset(
    text: AnnotatedString,
    layout: TextLayoutResult?,
    offset: Offset,
): String? {
    // With no layout yet, before the first onTextLayout, nothing can be hit.
    val textLayout = layout ?: return null
    // getOffsetForPosition snaps to the nearest character even for points in blank space, so
    // positions outside the drawn lines are rejected first.
    if (!textLayout.containsPosition(offset)) return null
    val textOffset = textLayout.getOffsetForPosition(offset)
    // Guards the one-character range below, e.g. an offset equal to text.length at the end of the
    // text.
    if (textOffset < 0 || textOffset >= text.length) return null

    val link = text.getLinkAnnotations(textOffset, textOffset + 1).firstOrNull()?.item
    // Only a Clickable annotation's tag is returned as the URL; any other link annotation yields
    // null.
    return (link as? LinkAnnotation.Clickable)?.tag
}

private fun TextLayoutResult.containsPosition(position: Offset): Boolean {
    // The returned line is clamped to the nearest one, so the bounds checks below are still
    // needed.
    val line = getLineForVerticalPosition(position.y)
    // Example: y = 100 with the last line's bottom at 80 maps to that last line but fails this
    // check.
    if (position.y < getLineTop(line) || position.y > getLineBottom(line)) return false
    // Rejects points left or right of the line's text, such as the empty area after a short line.
    return position.x in getLineLeft(line)..getLineRight(line)
}
