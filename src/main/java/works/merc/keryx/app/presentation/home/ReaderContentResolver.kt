package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow

/** [resolveReaderContent] adapted as a suspending transform. */
internal val readerContentResolver: suspend (String, Articles, ArticleListRow, String) -> ReaderContent? =
    ::resolveReaderContent
