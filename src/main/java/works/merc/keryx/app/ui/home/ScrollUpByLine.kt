package works.merc.keryx.app.ui.home

import works.merc.keryx.app.ui.article.ArticleScrollUnit
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

/**
 * Scrolls the fallback reader host up by one line.
 */
internal suspend fun scrollUpByLine(host: FallbackReaderScrollHost) {
    // A count of -1 moves one Line unit toward the start.
    host.scroll(-1, ArticleScrollUnit.Line)
}
