/*
 * Bundles the storage type and dialog purpose needed to open the server dialog.
 */
package works.merc.keryx.app.ui.settings

import works.merc.keryx.app.core.CloudStorageType

internal data class ServerDialogRequest(
    val type: CloudStorageType,
    val kind: ServerDialogKind,
    // Pre-filled server URL.
    val initialUrl: String,
)
