/*
 * Decides what the article and feed URL actions may do with a URL: copy needs any non-blank
 * text, while opening in the browser and sharing need an absolute http(s) URL.
 */
package works.merc.keryx.app.presentation.home

private val HTTP_URL = Regex("^https?://[^\\s/?#]+", RegexOption.IGNORE_CASE)

/** Whether [url] is an absolute http or https URL with a host. */
fun isHttpOrHttpsUrl(url: String): Boolean = HTTP_URL.containsMatchIn(url)

/** Receiver form of [isHttpOrHttpsUrl]. */
@JvmName("isHttpOrHttpsUrlOf")
fun String.isHttpOrHttpsUrl(): Boolean = isHttpOrHttpsUrl(this)

/** Whether [url] holds anything worth copying. */
fun hasUsableUrl(url: String?): Boolean = !url.isNullOrBlank()

/** Receiver form of [hasUsableUrl]. */
@JvmName("hasUsableUrlOf")
fun String?.hasUsableUrl(): Boolean = hasUsableUrl(this)

/** Whether [url] may be opened in the external browser. */
fun canOpenInBrowser(url: String?): Boolean = url != null && isHttpOrHttpsUrl(url.trim())

/** Receiver form of [canOpenInBrowser]. */
@JvmName("canOpenInBrowserOf")
fun String?.canOpenInBrowser(): Boolean = canOpenInBrowser(this)

/** Whether [url] may be handed to the share sheet. */
fun canShareArticleUrl(url: String?): Boolean = canOpenInBrowser(url)

/**
 * The read state a row's context menu offers to toggle from: opening the menu also selects
 * (and so reads) the article when [selectedByOpen].
 */
fun articleReadAfterContextMenuOpen(isRead: Boolean, selectedByOpen: Boolean): Boolean = isRead || selectedByOpen
