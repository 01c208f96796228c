/*
 * Scrolls the fallback reader forward by the Edge unit, passing 1 to the host's scroll.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.ui.article.ArticleScrollUnit
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

public suspend fun scrollEdgeForward(host: FallbackReaderScrollHost): Unit = host.scroll(1, ArticleScrollUnit.Edge)
