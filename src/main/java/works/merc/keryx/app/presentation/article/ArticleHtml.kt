/*
 * Builds the HTML documents the reader WebView shows: an article page (title linked to the
 * article, meta line with an optional favicon, then the body), the same page with a "no content"
 * notice instead of a body, and a centered placeholder text. Every page carries one plain
 * `<head>` tag, where the reader stamps its document marker, and takes its colours and font size
 * from [ArticleHtmlTheme]. extractLinks lists the http(s) links of an article body.
 */
package works.merc.keryx.app.presentation.article

import com.fleeksoft.ksoup.Ksoup
import works.merc.keryx.app.presentation.home.isHttpOrHttpsUrl

/** Reader colours (ARGB) and the user's font scale. */
data class ArticleHtmlTheme(
    val background: Int,
    val text: Int,
    val accent: Int,
    val muted: Int,
    val fontScale: Float,
)

/** The base font size in CSS pixels before [ArticleHtmlTheme.fontScale] applies. */
private const val BASE_FONT_PX = 16f

private fun cssColor(argb: Int): String {
    val alpha = ((argb ushr 24) and 0xFF) / 255f
    return "rgba(${(argb shr 16) and 0xFF},${(argb shr 8) and 0xFF},${argb and 0xFF},$alpha)"
}

private fun escapeHtml(text: String): String = buildString(text.length) {
    for (c in text) {
        when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}

private fun page(theme: ArticleHtmlTheme, baseUrl: String?, content: String): String {
    val base = baseUrl?.takeIf(::isHttpOrHttpsUrl)?.let { "<base href=\"${escapeHtml(it)}\">" }.orEmpty()
    return "<!DOCTYPE html><html><head>" +
        "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">$base" +
        "<style>body{margin:16px;background:${cssColor(theme.background)};color:${cssColor(theme.text)};" +
        "font-family:sans-serif;font-size:${BASE_FONT_PX * theme.fontScale}px;line-height:1.6;word-wrap:break-word}" +
        "a{color:${cssColor(theme.accent)}}img,video,iframe{max-width:100%;height:auto}" +
        "pre{white-space:pre-wrap}.meta{color:${cssColor(theme.muted)};font-size:0.85em}" +
        ".meta img{width:1em;height:1em;vertical-align:middle;margin-right:0.4em}" +
        ".placeholder{color:${cssColor(theme.muted)};text-align:center;margin-top:40vh}</style>" +
        "</head><body>$content</body></html>"
}

private fun header(title: String, meta: String, url: String, tooltip: String, faviconUrl: String?): String {
    val favicon = faviconUrl?.takeIf(::isHttpOrHttpsUrl)?.let { "<img src=\"${escapeHtml(it)}\" alt=\"\">" }.orEmpty()
    val heading = if (isHttpOrHttpsUrl(url)) {
        "<a href=\"${escapeHtml(url)}\" title=\"${escapeHtml(tooltip)}\">${escapeHtml(title)}</a>"
    } else {
        escapeHtml(title)
    }
    return "<h1>$heading</h1><p class=\"meta\">$favicon${escapeHtml(meta)}</p>"
}

/**
 * The article page: [title] linking to [titleUrl] (with [openInBrowserTooltip]), the [meta]
 * line with [faviconUrl], then the article [body] HTML with relative links resolved
 * against [baseUrl].
 */
@Suppress("LongParameterList")
fun wrapArticleHtml(
    theme: ArticleHtmlTheme,
    title: String,
    meta: String,
    body: String,
    baseUrl: String,
    titleUrl: String,
    openInBrowserTooltip: String,
    faviconUrl: String?,
): String = page(theme, baseUrl, header(title, meta, titleUrl, openInBrowserTooltip, faviconUrl) + "<div>$body</div>")

/** The article page for an article without a body: [noContentText] stands in its place. */
@Suppress("LongParameterList")
fun articleNoContentHtml(
    theme: ArticleHtmlTheme,
    title: String,
    meta: String,
    noContentText: String,
    url: String,
    openInBrowserTooltip: String,
    faviconUrl: String?,
): String = page(
    theme,
    url,
    header(title, meta, url, openInBrowserTooltip, faviconUrl) + "<p class=\"meta\">${escapeHtml(noContentText)}</p>",
)

/** A page with only [text], centered, for when no article is open. */
fun articlePlaceholderHtml(theme: ArticleHtmlTheme, text: String): String =
    page(theme, null, "<p class=\"placeholder\">${escapeHtml(text)}</p>")

/** The http(s) targets of the links in the article [body], resolved against [articleUrl]. */
fun extractLinks(body: String, articleUrl: String): Set<String> =
    Ksoup.parse(body, articleUrl).select("a[href]")
        .map { link -> link.absUrl("href").ifEmpty { link.attr("href") } }
        .filter(::isHttpOrHttpsUrl)
        .toSet()
