/*
 * Shows the dialog that explains the notification permission before the system's own request.
 * Title, body and both button labels come from string resources.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.notification_permission_allow
import works.merc.keryx.app.resources.notification_permission_body
import works.merc.keryx.app.resources.notification_permission_not_now
import works.merc.keryx.app.resources.notification_permission_title
import works.merc.keryx.app.ui.common.KeryxAlertDialog

/** Explains why Keryx asks for the notification permission, before the system asks. */
@Composable
fun NotificationPermissionDialog(onAllow: () -> Unit, onNotNow: () -> Unit) {
    // The dismiss request shares onNotNow, so closing the dialog without choosing ends it the same
    // way as declining.
    KeryxAlertDialog(
        onDismissRequest = onNotNow,
        onConfirm = onAllow,
        title = stringResource(Res.string.notification_permission_title),
        confirmLabel = stringResource(Res.string.notification_permission_allow),
        dismissLabel = stringResource(Res.string.notification_permission_not_now),
    ) { Text(stringResource(Res.string.notification_permission_body)) }
}
