/*
 * Scrolls the fallback reader host down by one line.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.ui.article.ArticleScrollUnit
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

internal suspend fun scrollDownByLine(host: FallbackReaderScrollHost) {
    // scrollUpByLine passes -1 for the opposite direction.
    host.scroll(1, ArticleScrollUnit.Line)
}
