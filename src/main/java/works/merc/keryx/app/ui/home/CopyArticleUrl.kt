package works.merc.keryx.app.ui.home

import androidx.compose.ui.platform.Clipboard
import works.merc.keryx.app.platform.ClipboardEntries

/**
 * Writes the article URL to the clipboard as a text entry.
 */
internal suspend fun copyArticleUrl(
    clipboard: Clipboard,
    url: String,
) {
    // Suspends until the clipboard accepts the plain-text entry.
    clipboard.setClipEntry(ClipboardEntries.ofText(url))
}
