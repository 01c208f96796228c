package works.merc.keryx.app.ui.home

import works.merc.keryx.app.platform.ShareSheet
import works.merc.keryx.app.presentation.home.canShareArticleUrl

/**
 * Share flow for an article row's overflow "share" item.
 * [canShare] decides whether an article URL may be shared, and [share] opens the share sheet.
 *
 * The platform share sheet is injected as [launch]; by default it is [ShareSheet.shareText].
 */
class ArticleSharer(
    private val chooserTitle: String,
    private val launch: (url: String, title: String?, chooserTitle: String) -> Unit =
        ShareSheet::shareText,
) {
    /** Whether [url] is allowed to be shared. */
    fun canShare(url: String?): Boolean = canShareArticleUrl(url)

    /**
     * Share [url] with [title] as the subject. Silently no-ops if [url] is null or cannot be
     * shared. A null or blank [title] is passed through as `null`.
     */
    fun share(url: String?, title: String?) {
        // A missing or unsharable URL returns without calling launch or telling the user anything.
        if (url == null || !canShare(url)) return
        // A blank title becomes null, so the share sheet gets no empty subject.
        val subject = title?.takeIf { it.isNotBlank() }
        launch(url, subject, chooserTitle)
    }
}
