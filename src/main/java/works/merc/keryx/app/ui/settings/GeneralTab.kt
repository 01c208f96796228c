/*
 * The General settings tab: the text size and the feed read timeout, each a segmented choice that
 * writes through the view model's preference setters.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.settings_font_large
import works.merc.keryx.app.resources.settings_font_medium
import works.merc.keryx.app.resources.settings_font_size
import works.merc.keryx.app.resources.settings_font_small
import works.merc.keryx.app.resources.settings_font_xlarge
import works.merc.keryx.app.resources.settings_read_timeout
import works.merc.keryx.app.resources.settings_seconds10
import works.merc.keryx.app.resources.settings_seconds30
import works.merc.keryx.app.resources.settings_seconds60
import works.merc.keryx.app.ui.common.SegmentedControl

/** The General tab; [model]'s local settings give the current choices. */
@Composable
fun GeneralTabContent(model: SettingsViewModel) {
    // Collecting the settings flow recomposes the tab after each setter call. The highlighted
    // segment therefore follows the stored value, and the tab keeps no selection state of its own.
    val settings by model.localSettings.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Font size choices pair a stored scale with its label: 0.85, then 1.0 for medium, 1.15
        // and 1.3. A tap passes the scale straight to setFontSizeScale through the function
        // reference.
        ChoiceCard(
            label = stringResource(Res.string.settings_font_size),
            options = listOf(
                0.85 to stringResource(Res.string.settings_font_small),
                1.0 to stringResource(Res.string.settings_font_medium),
                1.15 to stringResource(Res.string.settings_font_large),
                1.3 to stringResource(Res.string.settings_font_xlarge),
            ),
            selected = settings.fontSizeScale,
            onSelect = model.preferences::setFontSizeScale,
        )
        // Read timeout choices are 10, 30 or 60 seconds. The chosen number goes unchanged to
        // setReadTimeoutSeconds, and the collected settings then mark it as selected.
        ChoiceCard(
            label = stringResource(Res.string.settings_read_timeout),
            options = listOf(
                10 to stringResource(Res.string.settings_seconds10),
                30 to stringResource(Res.string.settings_seconds30),
                60 to stringResource(Res.string.settings_seconds60),
            ),
            selected = settings.readTimeoutSeconds,
            onSelect = model.preferences::setReadTimeoutSeconds,
        )
    }
}

/** A card with a heading and a segmented choice that the heading also labels. */
@Composable
private fun <T> ChoiceCard(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The card holds the visible heading and the control below it. Callers give only the label,
    // the options, the current value and the setter.
    SettingsCard {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // label is passed to SegmentedControl as well, so the control carries the same name as the
        // heading above it.
        SegmentedControl(options, selected, onSelect, label)
    }
}
