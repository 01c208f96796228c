/*
 * Resolves the new-articles text from a plural resource, where count both selects the plural form
 * and fills the format argument.
 */
package works.merc.keryx.app.ui.i18n

import org.jetbrains.compose.resources.getPluralString
import works.merc.keryx.app.domain.NotificationMessages
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.feed_new_articles

internal class ComposeNotificationMessages : NotificationMessages {
    override suspend fun newArticles(count: Int): String {
        return getPluralString(Res.plurals.feed_new_articles, count, count)
    }
}
