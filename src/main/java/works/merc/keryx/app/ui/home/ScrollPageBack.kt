package works.merc.keryx.app.ui.home

import works.merc.keryx.app.ui.article.ArticleScrollUnit
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

// Scrolls the fallback reader one page back.
public suspend fun scrollPageBack(host: FallbackReaderScrollHost): Unit = host.scroll(-1, ArticleScrollUnit.Page)
