package works.merc.keryx.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.TAG_COLOR_PALETTE
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_tag_color
import works.merc.keryx.app.ui.common.KeryxAnchoredPanel
import works.merc.keryx.app.ui.common.KeryxRaisedSurface

/**
 * Inline tag-colour control: a horizontally scrollable row of preset dots plus a
 * "no colour" swatch that clears a previously-chosen colour.
 */
@Composable
public fun TagColorPicker(
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    val noColourLabel = stringResource(Res.string.home_tag_color)
    Spacer(Modifier.height(8.dp))
    Text(
        text = noColourLabel,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(4.dp))

    // Horizontally scrolling row of swatches; the row carries the label as its content description.
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .semantics { contentDescription = noColourLabel },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The no-colour swatch is the only one selected when selected is null, and picking it
        // sends null to clear the colour. A selected value not in TAG_COLOR_PALETTE highlights no
        // swatch.
        ColorSwatch(
            color = colorFromHex("#9E9E9E"),
            hex = null,
            isSelected = selected == null,
            onClick = { onSelect(null) },
        )
        // The spacer comes before each palette dot, giving 8dp between dots with no leading gap.
        TAG_COLOR_PALETTE.forEach { hex ->
            Spacer(Modifier.width(8.dp))
            ColorSwatch(
                color = colorFromHex(hex),
                hex = hex,
                isSelected = selected == hex,
                onClick = { onSelect(hex) },
            )
        }
    }
}

/**
 * A null hex gives "tag-color-swatch-none"; any other value is used as given.
 */
public fun tagColorSwatchTestTag(hex: String?): String = "tag-color-swatch-${hex ?: "none"}"

@Composable
public fun TagColorPickerPopup(
    selected: String?,
    onSelect: (String?) -> Unit,
    onDismissRequest: () -> Unit,
    anchorOffsetY: Dp,
) {
    // On touch the swatches are hosted as plain content without an outer KeryxRaisedSurface;
    // with a pointer they are wrapped in a raised surface.
    val isTouch = isTouchPrimary()
    KeryxAnchoredPanel(onDismissRequest = onDismissRequest, anchorOffsetY = anchorOffsetY) {
        // Both branches host this one lambda, so touch and pointer show identical swatches.
        val swatches = @Composable {
            Column(
                Modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { TagColorPicker(selected, onSelect) }
        }
        if (isTouch) {
            swatches()
        } else {
            KeryxRaisedSurface(shape = MaterialTheme.shapes.small) { swatches() }
        }
    }
}

/** Visible swatch dot; on touch the target around it is 48dp. Clip and border
 *  stay on the dot, the test tag and selection on the box. */
private val SWATCH_VISIBLE_SIZE = 24.dp

@Composable
private fun ColorSwatch(
    color: Color,
    hex: String?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // On touch the target box grows to 48dp around the 24dp dot; otherwise the target is 24dp.
    val isTouch = isTouchPrimary()
    // The selectable modifier sits on the outer box, so on touch the whole 48dp area takes taps.
    Box(
        modifier = Modifier
            .testTag(tagColorSwatchTestTag(hex))
            .size(if (isTouch) 48.dp else SWATCH_VISIBLE_SIZE)
            .selectable(selected = isSelected, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes first so both border and fill stay circular. The border sits before
        // background in the chain, so it is drawn over the fill.
        Box(
            Modifier
                .size(SWATCH_VISIBLE_SIZE)
                .clip(CircleShape)
                .then(
                    if (isSelected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                    else Modifier
                )
                .background(color, CircleShape),
        )
    }
}

/**
 * Null and unparseable input both give the same grey as the no-colour swatch. Six or fewer hex
 * digits get full alpha, so "#FF0000" becomes 0xFFFF0000. Eight digits keep their own alpha, so
 * "80FF0000" stays half transparent.
 */
public fun colorFromHex(hex: String?): Color {
    if (hex == null) return colorFromHex("#9E9E9E")
    val cleaned = hex.removePrefix("#")
    // A parse failure from toLong falls through to getOrDefault and never reaches the caller.
    return runCatching {
        val argb = cleaned.toLong(16)
        Color(
            if (cleaned.length <= 6) argb or 0xFF000000L
            else argb
        )
    }.getOrDefault(Color(0xFF9E9E9E)) // Grey fallback when the hex can't be parsed.
}
