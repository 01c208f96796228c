package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.Articles

private const val ID_FETCH_CHUNK = 900

fun Articles.toListRow(): ArticleListRow = ArticleListRow(
    id,
    feed_id,
    title,
    url,
    published_at,
    created_at,
    is_read,
    is_starred,
)

/**
 * Arguments are positional, so their order must match ArticleReaderRow's constructor: url comes
 * before title here.
 */
fun Articles.toReaderRow(): ArticleReaderRow = ArticleReaderRow(
    id,
    feed_id,
    url,
    title,
    author,
    published_at,
    content,
    summary,
)

/** The body to show in the reader: the content unless it is blank, else the summary. */
fun ArticleReaderRow.readerBody(): String? =
    content?.takeIf { it.isNotBlank() } ?: summary
