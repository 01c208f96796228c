package works.merc.keryx.app.ui.article

import androidx.compose.ui.text.AnnotatedString

/**
 * A run of article text with its styling; links are `LinkAnnotation.Clickable`s tagged with
 * their URL, as [LinkText] expects.
 */
data class ArticleInline(val text: AnnotatedString) {
    fun isBlank(): Boolean = text.isBlank()
}

/** One row of an article table; [header] for a row of `th` cells. */
data class TableRow(val cells: List<ArticleInline>, val header: Boolean = false)
