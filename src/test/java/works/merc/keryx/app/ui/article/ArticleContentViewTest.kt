/*
 * Feeds wrapArticleHtml output to ArticleContentView and checks that its title, date, body text,
 * list numbering, preformatted and table text, link text and image alt text all reach the Compose
 * semantics tree.
 */
package works.merc.keryx.app.ui.article

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.presentation.article.ArticleHtmlTheme
import works.merc.keryx.app.presentation.article.wrapArticleHtml

@RunWith(RobolectricTestRunner::class)
class ArticleContentViewTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsTheReaderPageAsText() {
        // The body mixes a newline and spaces inside a paragraph, an ordered list starting at 3,
        // an image without alt inside a link, and an image with alt text.
        val body = "<p>First <b>bold</b>\n   words.</p><ol start=\"3\"><li>item</li></ol><pre>code()</pre><table><tr><th>Head</th></tr></table>" +
            "<a href=\"https://example.com/b\"><img src=\"https://example.com/b.png\"> Photo credit</a>" +
            "<p>Harbour at dusk <img src=\"https://example.com/c.png\" alt=\"Harbour\"></p>"
        val url = "https://example.com/a"
        val html = wrapArticleHtml(ArticleHtmlTheme(0, 0, 0, 0, 1f), "Moon landing", "Jan 1", body, url, url, "Open", null)
        rule.setContent { ArticleContentView(html, Modifier, active = true) }
        // "First bold words." shows that the newline and run of spaces collapse to one space, and
        // "3." shows that the list's start attribute is kept.
        listOf("Moon landing", "Jan 1", "First bold words.", "3.", "item", "code()", "Head", "Photo credit").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // The alt text is exposed as a content description, not as text.
        rule.onNodeWithContentDescription("Harbour").assertExists()
    }
}
