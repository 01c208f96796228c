/*
 * Shows the About dialog, which has a single button and no other action. The body stacks the app's
 * name and version on one line above three rows: the project page, the privacy policy and a
 * contact address. All of these texts come from string resources.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.AppInfo
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.app_name
import works.merc.keryx.app.resources.common_ok
import works.merc.keryx.app.resources.contact_email
import works.merc.keryx.app.resources.menu_help_about
import works.merc.keryx.app.resources.privacy_policy_url
import works.merc.keryx.app.resources.settings_contact
import works.merc.keryx.app.resources.settings_privacy_policy
import works.merc.keryx.app.resources.settings_project_page
import works.merc.keryx.app.resources.website_url
import works.merc.keryx.app.ui.common.KeryxAlertDialog

/** The About dialog: the app's name and version, and links to its website, privacy policy and support. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // onConfirm and onDismissRequest are both onDismiss, so the OK button and any other way of
    // dismissing close the dialog the same way.
    KeryxAlertDialog(
        onDismissRequest = onDismiss,
        onConfirm = onDismiss,
        title = stringResource(Res.string.menu_help_about),
        confirmLabel = stringResource(Res.string.common_ok),
    ) {
        Column {
            Text("${stringResource(Res.string.app_name)} ${AppInfo.version}", style = MaterialTheme.typography.titleMedium)
            LinkRow(stringResource(Res.string.settings_project_page), stringResource(Res.string.website_url))
            LinkRow(stringResource(Res.string.settings_privacy_policy), stringResource(Res.string.privacy_policy_url))
            // The contact address goes through EmailLinkRow, unlike the two web addresses above,
            // which go through LinkRow.
            EmailLinkRow(stringResource(Res.string.settings_contact), stringResource(Res.string.contact_email))
        }
    }
}
