/*
 * Builds tag and folder labels for the home screen by delegating to tagFolderLabels.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags

internal fun homeTagFolderLabels(tags: List<Tags>, folders: List<Folders>): TagFolderLabels = tagFolderLabels(tags, folders)
