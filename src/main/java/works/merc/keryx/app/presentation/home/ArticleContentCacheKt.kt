/*
 * Trims a row map to at most limit entries by keeping its last ones in iteration order.
 */
@file:JvmName("ArticleContentCacheKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleReaderRow

/**
 * The eviction policy for the bounded article-row cache: keeps at most [limit] rows by
 * dropping the oldest insertions over the cap. The most recently inserted row always
 * survives.
 */
fun trimmedToCacheLimit(rows: Map<String, ArticleReaderRow>, limit: Int): Map<String, ArticleReaderRow> =
    if (rows.size <= limit) {
        rows
    } else {
        // Ten rows with limit 8: the first two entries are dropped.
        rows.entries.drop(rows.size - limit).associate { it.toPair() }
    }
