package works.merc.keryx.app.ui.common

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * 文字列ラベルのみの単一選択 segmented control。
 * 一度計測した高さを全ボタンの最小高さとして再 subcompose し、高さを揃える。
 */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // The policy is rebuilt when options, selected or onSelect change, so both passes see current
    // values.
    val measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(options, selected, onSelect) {
        { constraints ->
            // 幅が有限なら最大幅いっぱいに広げる
            val childConstraints = if (constraints.maxWidth == Constraints.Infinity) {
                constraints
            } else constraints.copy(minWidth = constraints.maxWidth)

            // This pass is measured only to read the row height and is never placed.
            val measured = subcompose(SegmentedControlPass.Measure) {
                SegmentedButtonRow(options, selected, onSelect, uniformMinHeight = null)
            }.first().measure(childConstraints)

            // Re-runs the row with the first pass's height as every button's minimum, so a button
            // whose label wraps no longer leaves the others shorter.
            val placeable = subcompose(SegmentedControlPass.Place) {
                SegmentedButtonRow(options, selected, onSelect, uniformMinHeight = measured.height.toDp())
            }.first().measure(childConstraints)

            // With a finite bound the reported width is always maxWidth; with an unbounded one it
            // falls back to the row's natural width.
            val finalWidth =
                if (constraints.maxWidth == Constraints.Infinity) placeable.width else constraints.maxWidth

            layout(finalWidth, placeable.height) {
                placeable.place(0, 0)
            }
        }
    }

    SubcomposeLayout(measurePolicy = measurePolicy)
}

/**
 * Each pass needs its own slot id so both subcompositions exist side by side in one measure.
 */
private enum class SegmentedControlPass { Measure, Place }

@Composable
private fun <T> SegmentedButtonRow(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    uniformMinHeight: Dp?,
) {
    SingleChoiceSegmentedButtonRow {
        options.forEachIndexed { index, (value, text) ->
            val handle = remember(onSelect, value) { { onSelect(value) } }

            SegmentedButton(
                selected = value == selected,
                onClick = handle,
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                modifier =
                    if (uniformMinHeight != null) {
                        Modifier.heightIn(min = uniformMinHeight)
                    } else {
                        Modifier
                    },
                icon = {},
                label = { Text(text) },
            )
        }
    }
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
