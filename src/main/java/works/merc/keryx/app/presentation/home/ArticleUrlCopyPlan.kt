package works.merc.keryx.app.presentation.home

/**
 * Which confirmation channels one article-URL copy uses.
 *
 * - [writeClipboard] — whether the URL is written to the clipboard.
 * - [flashCopied] — the row's transient "copied" flash.
 * - [confirmInApp] — whether the in-app confirmation shows.
 */
data class ArticleUrlCopyPlan(
    val writeClipboard: Boolean,
    val flashCopied: Boolean,
    val confirmInApp: Boolean,
)
