/*
 * Turns a row's selection tone, pane focus and a RowSelectionColors set into its background,
 * content color and outline. The Boolean overloads map selected to PRIMARY or NONE and delegate to
 * the tone-aware versions, which do the work. Every path checks LocalRowSelectionVisible, so
 * hiding selection clears all three without callers changing. Unfocused primary rows take their
 * look from paneFocus: Dim fades the background and drops the content color, while Ring keeps both
 * and draws a ring. The outline adds a keyboard-engaged gate, and a drop-target color bypasses
 * every check.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The background for a selected row whose pane is not focused. Routes on the pane-focus
 * indication:
 *
 * - [PaneFocusIndication.Ring] keeps the bare `selectedBackground`.
 * - [PaneFocusIndication.Dim] fades `selectedBackground` to the indication's alpha.
 */
private fun nonFocusedSelectionBackground(colors: RowSelectionColors): Color = when (val style = colors.paneFocus) {
    is PaneFocusIndication.Dim -> colors.selectedBackground.copy(alpha = style.alpha)
    is PaneFocusIndication.Ring -> colors.selectedBackground
}

/**
 * Content (text/icon) color for a selected row whose pane is not focused. `null` means
 * "inherit the row's default content color", which is what [PaneFocusIndication.Dim] uses;
 * [PaneFocusIndication.Ring] keeps [RowSelectionColors.selectedContent].
 */
private fun nonFocusedSelectionContent(colors: RowSelectionColors): Color? = when (colors.paneFocus) {
    is PaneFocusIndication.Dim -> null
    is PaneFocusIndication.Ring -> colors.selectedContent
}

/**
 * Selection background for a row. Transparent when row selection is hidden or [selected] is
 * false; otherwise [focused] picks [RowSelectionColors.selectedBackground] or the
 * non-focused background for the active pane-focus indication.
 *
 * [colors] defaults to [rowSelectionColors] and can be passed in explicitly.
 */
@Composable
fun selectionBackground(selected: Boolean, focused: Boolean, colors: RowSelectionColors = rowSelectionColors()): Color =
    selectionBackground(if (selected) RowSelectionTone.PRIMARY else RowSelectionTone.NONE, focused, colors)

/**
 * Selection content (text/icon) color for a row. Returns `null` when row selection is hidden
 * or [selected] is false, in which case the row's default content color applies. Otherwise
 * [focused] picks [RowSelectionColors.selectedContent] or the non-focused content color for
 * the active pane-focus indication.
 */
@Composable
fun selectionContentColorOrNull(
    selected: Boolean,
    focused: Boolean,
    colors: RowSelectionColors = rowSelectionColors(),
): Color? = selectionContentColorOrNull(
    if (selected) RowSelectionTone.PRIMARY else RowSelectionTone.NONE,
    focused,
    colors,
)

/** Tone-aware selection background; see [RowSelectionTone]. The Boolean overload delegates here. */
@Composable
fun selectionBackground(
    tone: RowSelectionTone,
    focused: Boolean,
    colors: RowSelectionColors = rowSelectionColors(),
): Color = if (!LocalRowSelectionVisible.current) {
    // Hidden selection wins over tone and focus, so even a PRIMARY focused row draws no fill.
    Color.Transparent
} else {
    // Example: SECONDARY with an opaque selectedBackground yields the same color at alpha 0.15,
    // because copy replaces the alpha rather than scaling it. NONE falls to the else branch.
    when (tone) {
        // Primary: full treatment, focus-aware.
        RowSelectionTone.PRIMARY ->
            if (focused) colors.selectedBackground else nonFocusedSelectionBackground(colors)
        // Secondary: the selected background at a fixed low alpha, regardless of focus.
        RowSelectionTone.SECONDARY -> colors.selectedBackground.copy(alpha = SECONDARY_SELECTION_ALPHA)
        // Any other tone: no fill.
        else -> Color.Transparent
    }
}

/**
 * Tone-aware selection content color. [RowSelectionTone.PRIMARY] picks the selected or
 * non-focused content color; every other tone returns null so the row keeps its default
 * content color.
 */
@Composable
fun selectionContentColorOrNull(
    tone: RowSelectionTone,
    focused: Boolean,
    colors: RowSelectionColors = rowSelectionColors(),
): Color? = if (LocalRowSelectionVisible.current && tone == RowSelectionTone.PRIMARY) {
    // Under Dim an unfocused primary row gets null, so its text keeps the default color while only
    // the background fades. Under Ring the selected content color stays.
    if (focused) colors.selectedContent else nonFocusedSelectionContent(colors)
} else {
    // SECONDARY rows land here too: their background is tinted but their content color is left
    // alone.
    null
}

/**
 * Outline color for a row.
 *
 * When [dropTargetColor] is non-null it is returned unconditionally, ignoring [selected] and
 * [focused].
 *
 * Otherwise the outline is the selection-focus ring: only when row selection is visible, the
 * keyboard is engaged, and the row is both [selected] and [focused] is the
 * [PaneFocusIndication.Ring] color of [RowSelectionColors.paneFocus] returned. Any other case,
 * including a non-ring indication, returns `null`.
 *
 * Prefer [listRowOutline], which applies this color as a border modifier.
 */
@Composable
fun rowOutlineColorOrNull(
    selected: Boolean,
    focused: Boolean,
    dropTargetColor: Color? = null,
    colors: RowSelectionColors = rowSelectionColors(),
): Color? = rowOutlineColorOrNull(
    if (selected) RowSelectionTone.PRIMARY else RowSelectionTone.NONE,
    focused,
    dropTargetColor,
    colors,
)

/** Tone-aware variant of [rowOutlineColorOrNull]; the Boolean overload delegates here. */
@Composable
fun rowOutlineColorOrNull(
    tone: RowSelectionTone,
    focused: Boolean,
    dropTargetColor: Color? = null,
    colors: RowSelectionColors = rowSelectionColors(),
): Color? {
    // This is checked before the visibility and keyboard gates, so a drag-and-drop highlight shows
    // even when selection is hidden or the keyboard is not engaged.
    if (dropTargetColor != null) return dropTargetColor
    // Hidden selection never draws a ring.
    if (!LocalRowSelectionVisible.current) return null
    // The ring is only shown while the keyboard is engaged.
    if (!LocalKeyboardEngaged.current) return null
    // With a Dim indication the safe cast yields null, so only Ring panes ever outline the focused
    // primary row.
    return if (tone == RowSelectionTone.PRIMARY && focused) {
        (colors.paneFocus as? PaneFocusIndication.Ring)?.color
    } else {
        // SECONDARY and unfocused rows are never outlined.
        null
    }
}

/** Opacity of the selected background for rows at [RowSelectionTone.SECONDARY]. */
const val SECONDARY_SELECTION_ALPHA: Float = 0.15f

/**
 * Outline modifier for a selectable row.
 *
 * The color comes from [rowOutlineColorOrNull]: a non-null [dropTargetColor] is drawn as is,
 * otherwise the selection-focus ring applies. The border is [ROW_OUTLINE_WIDTH] wide in the
 * [listRowShape] of [kind]. When there is no outline color, a plain [Modifier] is returned.
 *
 * Apply it to the row's clickable container so the ring hugs the full row.
 */
@Composable
fun listRowOutline(
    kind: ListRowKind,
    selected: Boolean,
    focused: Boolean,
    dropTargetColor: Color? = null,
    colors: RowSelectionColors = rowSelectionColors(),
): Modifier {
    // This goes through the Boolean overload, so selected maps to PRIMARY or NONE before the
    // checks run.
    val color = rowOutlineColorOrNull(selected, focused, dropTargetColor, colors)
    // A null color returns the bare Modifier, so no border is added. The border uses the row's own
    // listRowShape, so a drawer nav row gets a rounded ring that matches its shape.
    return if (color == null) Modifier else Modifier.border(ROW_OUTLINE_WIDTH, color, listRowShape(kind))
}

/** Tone-aware variant of [listRowOutline]. */
@Composable
fun listRowOutline(
    kind: ListRowKind,
    tone: RowSelectionTone,
    focused: Boolean,
    dropTargetColor: Color? = null,
    colors: RowSelectionColors = rowSelectionColors(),
): Modifier {
    // Same resolution as the Boolean variant, with the tone passed straight through.
    val color = rowOutlineColorOrNull(tone, focused, dropTargetColor, colors)
    return if (color == null) Modifier else Modifier.border(ROW_OUTLINE_WIDTH, color, listRowShape(kind))
}
