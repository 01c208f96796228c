/*
 * Suspending factories that build the save request for OPML export and the open request for OPML
 * import.
 */
package works.merc.keryx.app.ui.settings

import works.merc.keryx.app.platform.OpenFileRequest
import works.merc.keryx.app.platform.SaveFileRequest

interface OpmlFileRequests {
    suspend fun export(): SaveFileRequest
    suspend fun import_(): OpenFileRequest
}
