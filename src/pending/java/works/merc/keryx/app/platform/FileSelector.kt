/*
 * Platform file dialogs for choosing a file to open or a save destination.
 */
package works.merc.keryx.app.platform

interface FileSelector {
    suspend fun pickOpenFile(request: OpenFileRequest): PickedFile?

    suspend fun pickSaveFile(request: SaveFileRequest): PickedFile?
}
