/*
 * Draws one sidebar row for a tag: a chevron that expands or collapses it, a colour dot that opens
 * a colour picker, the name (or an inline rename field), and a count badge. Data comes in through
 * the tag record, the ordinal label and the count; every edit, delete, rename, colour change and
 * selection goes back out through callbacks, so the row owns no model state. The only local state
 * is whether the picker is shown. The context-menu item and a tap on the dot both set it; choosing
 * a colour or dismissing the picker clears it. When the row is a drop target, its content colour,
 * background and outline all change, and a plus marker replaces the dot.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.platform.nativeContextMenu
import works.merc.keryx.app.presentation.home.OrdinalName
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_change_tag_color_menu
import works.merc.keryx.app.resources.home_delete_tag_menu
import works.merc.keryx.app.resources.home_edit_tag_menu
import works.merc.keryx.app.resources.home_tag_color
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Diameter of the dot drawn when the row is not a drop target, kept as an Int and turned into dp
 * where it is used.
 */
private const val TAG_COLOR_DOT_SIZE_DP = 10

/**
 * Width/height reserved for the tag color dot slot — the list marker slot ([FEED_LIST_MARKER_SLOT])
 * plus edge padding.
 */
private val TAG_COLOR_DOT_FOOTPRINT = FEED_LIST_MARKER_SLOT + 8.dp

/** Sidebar row for a Tag. Tap opens its feed; right-click → Edit / Change color / Delete.
 * Shows a chevron toggle, a clickable color dot, the ordinal name and an optional count badge.
 * Opening its context menu selects it through [onSelect]. */
@Composable
fun TagRow(
    tag: Tags,
    label: OrdinalName,
    count: Long,
    expanded: Boolean,
    selected: Boolean,
    focused: Boolean,
    isDropTarget: Boolean,
    onToggleExpanded: () -> Unit,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    editingName: Boolean = false,
    onRenameCommit: (String) -> Unit = {},
    onRenameCancel: () -> Unit = {},
    nameError: (String) -> String? = { null },
    onSelectColor: (String?) -> Unit = {},
    isTouchPrimary: Boolean = isTouchPrimary(),
    onSelect: () -> Unit = onClick,
) {
    // Hoist stringResource() out of the menuItems producer: @ReadOnlyComposable
    // helpers can't be called inside a Composable lambda that is neither
    // @Composable nor @ReadOnlyComposable.
    val editLabel = stringResource(Res.string.home_edit_tag_menu)
    val changeColorLabel = stringResource(Res.string.home_change_tag_color_menu)
    val deleteLabel = stringResource(Res.string.home_delete_tag_menu)
    // This label is not a menu entry; it becomes the accessibility click label of the colour dot.
    val colorLabel = stringResource(Res.string.home_tag_color)

    // Tag color dot color picker popup state.
    var showColorPicker by remember { mutableStateOf(false) }

    // Null means the row should keep its normal colour. The provider below then falls back to the
    // inherited LocalContentColor, so the chevron, dot and name only recolour while a drop can
    // land here.
    val dropContentColor =
        dropTargetContentColorOrNull(
            isDropTarget = isDropTarget,
            selected = selected,
            focused = focused,
            onContainerColor = MaterialTheme.colorScheme.onTertiaryContainer,
        )

    // One remembered source is passed to both listRowClickable and listRowSurface, so the surface
    // reacts to the same presses the click handler sees. Remembering it keeps it stable across
    // recompositions.
    val source = remember { MutableInteractionSource() }
    // The menu items are built lazily inside a lambda that captures the hoisted labels and
    // callbacks. "Change colour" only flips local state, so the picker opens anchored at the dot
    // rather than somewhere else. A left click through the menu modifier calls onClick only when
    // the row is not already selected.
    val menuModifier =
        Modifier
            .testTag(tagRowTestTag(tag.id))
            .fillMaxWidth()
            .listRowClickable(source, selected, onClick)
            .nativeContextMenu(
                items = {
                    listOf(
                        NativeMenuItem(
                            label = editLabel,
                            shortcut = renameNativeShortcut,
                            onClick = { onEdit() },
                        ),
                        NativeMenuItem(
                            label = changeColorLabel,
                            onClick = { showColorPicker = true },
                        ),
                        NativeMenuItem(
                            label = deleteLabel,
                            shortcut = deleteNativeShortcut,
                            onClick = { onDelete() },
                        ),
                    )
                },
                onOpen = { if (!selected) onSelect() },
            )

    // Background counterpart of the content colour above: tertiaryContainer here pairs with
    // onTertiaryContainer there, so text stays readable on the landing colour.
    val dropBackground =
        dropTargetBackground(
            isDropTarget = isDropTarget,
            selected = selected,
            focused = focused,
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        )

    // The same kind feeds both the surface and the outline so the two agree on how the row is
    // styled.
    val rowKind = ListRowKind.NavItem
    // The modifier order is test tag, click and menu handling, then surface, minimum height and
    // padding. The outline override is tertiary only while the row is a drop target; null leaves
    // listRowOutline's own colour. The minimum height follows the isTouchPrimary parameter, so
    // tests can force either layout.
    Row(
        modifier =
            menuModifier
                .listRowSurface(
                    background = dropBackground,
                    kind = rowKind,
                    interactionSource = source,
                    outline =
                        listRowOutline(
                            rowKind,
                            selected,
                            focused,
                            dropTargetColor = if (isDropTarget) MaterialTheme.colorScheme.tertiary else null,
                        ),
                ).heightIn(min = listRowMinHeight(isTouchPrimary))
                .padding(start = FEED_LIST_ROW_START_PADDING, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The provider wraps only the chevron and the dot-and-name group. CountBadge sits outside
        // it and receives isDropTarget and the landing colour directly.
        CompositionLocalProvider(LocalContentColor provides (dropContentColor ?: LocalContentColor.current)) {
            ExpandCollapseChevron(
                expanded = expanded,
                onToggle = onToggleExpanded,
                isTouchPrimary = isTouchPrimary,
            )
            Spacer(Modifier.width(CHEVRON_MARKER_GAP))
            // Color dot + Tag name.
            Row(
                modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tag color dot — anchor for the color picker popup.
                Box(contentAlignment = Alignment.TopStart) {
                    // On touch devices, the footprint is given to layoutAs and requiredSize then
                    // forces the box to TOUCH_TARGET_MIN_SIZE whatever the incoming constraints.
                    // Padding comes after clickable, so the padded area still responds to taps.
                    Box(
                        modifier =
                            Modifier
                                .testTag(tagColorDotTestTag(tag.id))
                                .then(
                                    when {
                                        isTouchPrimary -> {
                                            Modifier
                                                .layoutAs(TAG_COLOR_DOT_FOOTPRINT, TAG_COLOR_DOT_FOOTPRINT)
                                                .requiredSize(TOUCH_TARGET_MIN_SIZE)
                                        }

                                        else -> {
                                            // Pointer devices get no size modifier, so the box is
                                            // just the marker slot plus the padding below.
                                            Modifier
                                        }
                                    },
                                ).clickable(
                                    onClickLabel = colorLabel,
                                    onClick = { showColorPicker = true },
                                ).padding(top = 4.dp, end = 8.dp, bottom = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A fixed slot of FEED_LIST_MARKER_SLOT holds either marker, so switching
                        // to the plus does not move the name sideways.
                        Box(
                            modifier = Modifier.size(FEED_LIST_MARKER_SLOT),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (isDropTarget) {
                                // Prominent " + " dot when drop‑target — replaces the colour dot.
                                Box(
                                    modifier =
                                        Modifier
                                            .size(FEED_LIST_MARKER_SLOT)
                                            .background(MaterialTheme.colorScheme.tertiary, CircleShape),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    KeryxIcon(
                                        icon = KeryxIcons.add,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onTertiary,
                                        modifier = Modifier.size(12.dp),
                                    )
                                }
                            } else {
                                // A 10 dp circle centred in the larger slot, filled from the tag's
                                // stored hex colour.
                                Box(
                                    modifier =
                                        Modifier
                                            .size(TAG_COLOR_DOT_SIZE_DP.dp)
                                            .background(colorFromHex(tag.color), CircleShape),
                                )
                            }
                        }
                    }

                    // The popup is composed inside the TopStart box that holds the dot, so it is
                    // placed relative to the dot. It is told the footprint size as its anchor.
                    if (showColorPicker) {
                        // On select, the flag is cleared before the hex is forwarded, so the
                        // picker closes and then the caller stores the colour. Dismissing only
                        // clears the flag and changes nothing.
                        TagColorPickerPopup(
                            selected = tag.color,
                            onSelect = { hex ->
                                showColorPicker = false
                                onSelectColor(hex)
                            },
                            onDismissRequest = { showColorPicker = false },
                            anchorOffsetY = TAG_COLOR_DOT_FOOTPRINT,
                        )
                    }
                }

                // editingName switches between the ordinal label and an editor for the raw tag
                // name. Commit, cancel and validation are passed straight through, so any rename
                // state lives with the caller.
                EditableRowName(
                    editing = editingName,
                    title = nameWithOrdinal(label),
                    original = tag.name,
                    nameError = nameError,
                    onCommit = onRenameCommit,
                    onCancel = onRenameCancel,
                )
            }
        }
        // The badge is left out when the count is zero or negative, so the name's weighted Row
        // takes the freed space.
        if (count > 0) {
            CountBadge(
                count = count,
                selected = selected,
                focused = focused,
                isDropTarget = isDropTarget,
                onContainerColor = MaterialTheme.colorScheme.onTertiaryContainer,
            )
        }
    }
}

/**
 * Both test tags embed the tag id unchanged, so each row and its dot can be found separately in
 * tests.
 */
internal fun tagColorDotTestTag(tagId: String): String = "tag-color-dot-$tagId"

/** testTag for a Tag row. */
internal fun tagRowTestTag(tagId: String): String = "tag-row-$tagId"
