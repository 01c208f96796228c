/*
 * Provides the shared building blocks for settings screens: cards and titled sections that group
 * content, plus rows for links, email addresses, actions and switches. Each row hands layout and
 * click handling to KeryxSettingRow. Link and email rows pass their text through
 * linkRowSupporting, which hides it only on touch-primary devices when inline display is off.
 * Their targets open through an openUrl callback that defaults to BrowserOpener::open.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.ui.common.FlatSwitch
import works.merc.keryx.app.ui.common.KeryxRaisedSurface
import works.merc.keryx.app.ui.common.KeryxSettingRow

@Composable
internal fun SettingsCard(
    modifier: Modifier = Modifier,
    settingRowsOnly: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Cards holding only setting rows drop their own horizontal padding on touch
    // primary devices; otherwise the card keeps a 12 dp horizontal inset.
    val horizontal =
        when {
            // The first branch returns before the others, so isTouchPrimary() is only checked when
            // settingRowsOnly is true.
            !settingRowsOnly -> 12.dp
            isTouchPrimary() -> 0.dp
            else -> 12.dp
        }
    KeryxRaisedSurface(
        modifier = modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = horizontal, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = content,
        )
    }
}

@Composable
internal fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    // Section adds no container of its own, so the title, the content and the divider are laid out
    // by whatever layout the caller places it in.
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
    content()
    HorizontalDivider(
        modifier = Modifier.padding(top = 16.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.40f),
    )
}

/**
 * Adapts [KeryxSettingRow] for link rows. When [showUrlInline] is false on touch
 * primary chrome, shows the label only and opens [url] on click/tap. Otherwise the
 * URL stays visible and the row opens it on click.
 */
@Composable
internal fun LinkRow(
    label: String,
    url: String,
    openUrl: (String) -> Unit = BrowserOpener::open,
    showUrlInline: Boolean = true,
) {
    val supporting = linkRowSupporting(url, showUrlInline)
    KeryxSettingRow(
        title = label,
        supporting = supporting,
        onClick = { openUrl(url) },
    )
}

/**
 * Returns the url unless the device is touch-primary and inline display is off. For example,
 * touchPrimary = true with showUrlInline = false gives null, so the row shows only its label. A
 * non-touch device always gets the url back. touchPrimary can be passed in explicitly instead of
 * being read from the platform.
 */
internal fun linkRowSupporting(
    url: String,
    showUrlInline: Boolean,
    touchPrimary: Boolean = isTouchPrimary(),
): String? =
    when {
        !touchPrimary || showUrlInline -> url
        else -> null
    }

@Composable
internal fun EmailLinkRow(
    label: String,
    address: String,
    openUrl: (String) -> Unit = BrowserOpener::open,
) {
    val url = mailtoUrl(address)
    // The supporting text is the bare address, while a click opens the mailto form. For example,
    // "a@b" opens "mailto:a@b".
    val supporting = linkRowSupporting(address, showUrlInline = false)
    KeryxSettingRow(
        title = label,
        supporting = supporting,
        onClick = { openUrl(url) },
    )
}

/** Builds the `mailto:` URL for [address]. */
internal fun mailtoUrl(address: String): String = "mailto:$address"

@Composable
internal fun ActionLinkRow(
    label: String,
    onClick: () -> Unit,
) {
    KeryxSettingRow(title = label, onClick = onClick)
}

@Composable
internal fun SwitchRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Tapping the row and toggling the switch both report the new value through onChange. The
    // caller owns checked, so the row only changes once the caller passes the updated value back
    // in.
    KeryxSettingRow(
        title = label,
        onClick = { onChange(!checked) },
        trailing = {
            FlatSwitch(checked = checked, onChange = onChange)
        },
        checked = checked,
    )
}
