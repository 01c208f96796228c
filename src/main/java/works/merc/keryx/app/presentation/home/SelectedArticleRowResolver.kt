package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow

/** [resolveSelectedRow] adapted as a suspending transform. */
internal val selectedArticleRowResolver: suspend (String, Articles, ArticleListRow) -> ArticleListRow? =
    ::resolveSelectedRow
