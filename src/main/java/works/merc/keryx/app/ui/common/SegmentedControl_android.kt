/*
 * Renders three Compose controls: a single-choice segmented row whose segments all share one
 * height, a filter chip that opens a menu, and a single toggle chip. SegmentedControl composes the
 * private row twice inside a SubcomposeLayout. The first composition only measures the row's natural height. The second
 * passes that height down as every segment's minimum, and only that one is placed. The two passes
 * use distinct slot keys, because SubcomposeLayout needs a separate key for each composition.
 * MenuChip sets its own semantics so screen readers hear a dropdown list along with its current
 * value.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.DrawableResource

/**
 * A single-choice [T] picker rendered as a segmented button row. [label] names the setting for
 * accessibility: when it is set, each segment's content description combines it with the option's
 * text; `null` leaves the segments' default semantics untouched.
 */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    label: String? = null,
) {
    // Measures the row once as is, then again with every segment at least as tall as that row, so
    // all segments share one height. With a bounded width the row takes the full available width.
    SubcomposeLayout { constraints ->
        val naturalConstraints = if (constraints.maxWidth == Int.MAX_VALUE) {
            // With unbounded width, such as inside a horizontal scroll, the incoming constraints
            // are kept so the row sizes to its content.
            constraints
        } else {
            // Raising minWidth to maxWidth makes the row fill the space; for example, a maxWidth
            // of 360px becomes a minWidth of 360px.
            constraints.copy(minWidth = constraints.maxWidth)
        }

        /* First pass: natural measure to learn the row's height. */
        val naturalHeight = subcompose(SegmentedControlPass.Measure) {
            // No height floor is applied in this pass; its placeable is used only for its height
            // and is never placed.
            SegmentedButtonRow(options, selected, onSelect, uniformMinHeight = null, label = label)
        }
            .first()
            .measure(naturalConstraints)

        /* Final pass: every segment gets the measured height as its minimum. */
        val finalPlaceable = subcompose(SegmentedControlPass.Place) {
            // The first pass's pixel height becomes the Dp floor for every segment; for example,
            // 120px at density 3 gives 40dp. The same constraints are used, so the width matches
            // the first pass.
            SegmentedButtonRow(
                options,
                selected,
                onSelect,
                uniformMinHeight = naturalHeight.height.toDp(),
                label = label,
            )
        }
            .first()
            .measure(naturalConstraints)
        // The reported width follows the same rule as the constraints above: the content width
        // when unbounded, otherwise the full maxWidth.
        layout(
            if (constraints.maxWidth == Int.MAX_VALUE) {
                finalPlaceable.width
            } else {
                constraints.maxWidth
            },
            finalPlaceable.height,
        ) {
            // Only the second-pass placeable is ever placed, at the origin.
            finalPlaceable.place(0, 0)
        }
    }
}

/**
 * Each pass needs its own slot id so both subcompositions exist side by side in one measure.
 */
private enum class SegmentedControlPass { Measure, Place }

/** The spoken name of one segment: the setting's [label], then the option's [itemLabel]. */
fun segmentAccessibleName(label: String, itemLabel: String): String = "$label, $itemLabel"

@Composable
private fun <T> SegmentedButtonRow(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    uniformMinHeight: Dp?,
    label: String?,
) {
    SingleChoiceSegmentedButtonRow {
        // Each pair splits into the value sent back on click and the visible text. Selection
        // compares values with ==, so repeated values would mark several segments as selected.
        options.forEachIndexed { index, (value, itemLabel) ->
            SegmentedButton(
                selected = value == selected,
                onClick = { onSelect(value) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                // Every segment shares one minimum height when given; identity when null.
                modifier = (uniformMinHeight?.let { Modifier.heightIn(min = it) } ?: Modifier)
                    // With a [label], each segment announces the setting together with its option text.
                    .then(
                        if (label == null) Modifier else Modifier.semantics {
                            // This replaces the segment's own text as its spoken name.
                            contentDescription = segmentAccessibleName(label, itemLabel)
                        },
                    ),
                icon = {},
            ) {
                // Because the icon slot is an empty lambda, this text is the segment's only
                // content.
                Text(itemLabel)
            }
        }
    }
}

/**
 * An icon-led filter chip that opens a menu. It is announced as a [Role.DropdownList] named by
 * [accessibilityLabel], with [label] as its state description.
 */
@Composable
fun MenuChip(
    icon: DrawableResource,
    label: String,
    accessibilityLabel: String,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // highlighted changes only the chip's selected styling; clicks always reach onClick. Both
    // icons have null descriptions because the modifier below supplies the chip's spoken name.
    FilterChip(
        selected = highlighted,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = {
            KeryxIcon(icon = icon, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize))
        },
        trailingIcon = {
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        },
        modifier = Modifier.semantics {
            role = Role.DropdownList
            // The accessibility label, not the visible text, becomes the spoken name.
            contentDescription = accessibilityLabel
            // The visible label is reported as the current value of the dropdown.
            stateDescription = label
        },
    )
}

/**
 * 単発トグル chip。
 */
@Composable
fun ToggleChip(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Keyed on checked so the click always sends the negation of the current state.
    val handle = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    FilterChip(
        selected = checked,
        onClick = handle,
        label = { Text(label) },
        enabled = enabled,
    )
}
