/*
 * Platform file dialogs for choosing a file to open or a save destination.
 */
package works.merc.keryx.app.platform

import android.net.Uri

interface FileSelector {
    suspend fun pickOpenFile(request: OpenFileRequest): PickedFile?

    suspend fun pickSaveFile(request: SaveFileRequest): PickedFile?
}

/** What the open dialog offers: documents of [mimeTypes]. */
data class OpenFileRequest(val mimeTypes: List<String>)

/** A new document of [mimeType], suggested under [suggestedName]. */
data class SaveFileRequest(val suggestedName: String, val mimeType: String)

/** The document the user picked: its content [uri] and, where known, its display [name]. */
data class PickedFile(val uri: Uri, val name: String?)
