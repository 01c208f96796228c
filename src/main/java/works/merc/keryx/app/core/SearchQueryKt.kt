@file:JvmName("SearchQueryKt")

package works.merc.keryx.app.core

/**
 * Splits a raw search query into individual terms for multi-word search.
 *
 * - Trims the query and splits on whitespace boundaries.
 * - Discards tokens shorter than 2 characters.
 */
fun searchTerms(raw: String): List<String> {
    val trimmed = raw.trim()
    // For example, " a bc  def " gives [bc, def]. A blank query gives an empty list.
    return trimmed.split(WHITESPACE).filter { it.length >= 2 }
}

private val WHITESPACE = Regex("\\s+")
