/*
 * Resolves what the reader shows for the selected article id: the stored article when it was
 * loaded for that id, else the row from the list, else nothing. Also builds the pager's pages
 * and contents, and answers whether a list holds read rows that could be hidden.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleReaderRow
import works.merc.keryx.app.domain.toListRow
import works.merc.keryx.app.domain.toReaderRow

/**
 * The reader content for [selectedId]: [article] in full once it was loaded for that id
 * ([loadedForId]; a re-keyed article keeps the id it was asked for), else the list [row]'s
 * header, else nothing.
 */
internal fun resolveReaderContent(selectedId: String?, article: Articles?, row: ArticleListRow?, loadedForId: String?): ReaderContent =
    when {
        selectedId == null -> ReaderContent.None
        article != null && (article.id == selectedId || loadedForId == selectedId) -> ReaderContent.Full(article)
        row != null -> ReaderContent.Header(row)
        else -> ReaderContent.None
    }

/** The selected article's list row: the shown row (it carries the pins), else the stored article's. */
internal fun resolveSelectedRow(selectedId: String?, article: Articles?, row: ArticleListRow?): ArticleListRow? =
    if (selectedId == null) null else row ?: article?.toListRow()

/** The list row behind the reader content, or null when nothing is shown. */
fun ReaderContent.listRow(): ArticleListRow? = when (this) {
    is ReaderContent.Full -> article.toListRow()
    is ReaderContent.Header -> row
    ReaderContent.None -> null
}

/** The reader's pages: the pager articles, or only [selected] when it is not among them. */
fun readerPages(pagerArticles: List<ArticleListRow>, selected: ArticleListRow?): List<ArticleListRow> =
    if (selected == null || pagerArticles.any { it.id == selected.id }) pagerArticles else listOf(selected)

/** The cached page contents, with the fully loaded open article in place of its cached row. */
fun readerContents(pagerContents: Map<String, ArticleReaderRow>, openFullContent: Articles?): Map<String, ArticleReaderRow> =
    if (openFullContent == null) pagerContents else pagerContents + (openFullContent.id to openFullContent.toReaderRow())

/** Whether [rows] hold a read row other than [excludeId]. */
internal fun hasHideableRead(rows: List<ArticleListRow>, excludeId: String?): Boolean =
    rows.any { it.is_read != 0L && it.id != excludeId }
