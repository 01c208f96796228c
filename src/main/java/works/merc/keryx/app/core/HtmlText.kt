package works.merc.keryx.app.core

import com.fleeksoft.ksoup.Ksoup

/**
 * Конверсия HTML-фрагмента в plain text для показа в UI.
 */
object HtmlText {
    /**
     * Разбирает HTML парсером ksoup и возвращает текст документа.
     */
    fun toPlainText(html: String): String = Ksoup.parse(html).text()
}
