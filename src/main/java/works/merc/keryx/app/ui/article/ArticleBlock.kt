package works.merc.keryx.app.ui.article

import androidx.compose.ui.text.style.TextAlign

/** A block-level piece of an article. */
sealed interface ArticleBlock {

    /**
     * Nothing here bounds level, so any Int is accepted.
     */
    data class Heading(
        val level: Int,
        val text: ArticleInline,
        val align: TextAlign? = null,
    ) : ArticleBlock

    data class Paragraph(
        val text: ArticleInline,
        val align: TextAlign? = null,
        val muted: Boolean = false,
    ) : ArticleBlock

    data class Picture(
        val src: String,
        val alt: String?,
        val link: String? = null,
    ) : ArticleBlock

    /**
     * Children may include other Quotes, so quotes can nest.
     */
    data class Quote(val children: List<ArticleBlock>) : ArticleBlock

    /**
     * Each entry of items is one list item made of its own blocks, so an item can hold further
     * blocks, including another Bullets. start defaults to 1 and depth to 0.
     */
    data class Bullets(
        val ordered: Boolean,
        val start: Int = 1,
        val depth: Int = 0,
        val items: List<List<ArticleBlock>>,
    ) : ArticleBlock

    data class Code(val text: String) : ArticleBlock

    data object Rule : ArticleBlock

    /** Embedded media referenced by [url]. */
    data class Embed(val url: String) : ArticleBlock

    /** A caption. */
    data class Caption(
        val text: ArticleInline,
        val align: TextAlign? = null,
    ) : ArticleBlock

    /** A content table ([rows] in reading order). */
    data class Table(val rows: List<TableRow>) : ArticleBlock

    /** A figure made up of [children] blocks. */
    data class Figure(val children: List<ArticleBlock>) : ArticleBlock

    /** A term + description. */
    data class Definition(
        val term: ArticleInline,
        val description: ArticleInline,
    ) : ArticleBlock
}
