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

/** The OPML media type that exports are written as. */
private const val OPML_MIME_TYPE = "text/x-opml"

/**
 * The Data tab's documents: an export suggests `keryx-subscriptions.opml`; an import accepts OPML
 * and XML documents, and files whose type the document provider does not know.
 */
object DefaultOpmlFileRequests : OpmlFileRequests {
    override suspend fun export(): SaveFileRequest = SaveFileRequest("keryx-subscriptions.opml", OPML_MIME_TYPE)

    override suspend fun import_(): OpenFileRequest =
        OpenFileRequest(listOf(OPML_MIME_TYPE, "text/xml", "application/xml", "application/octet-stream"))
}
