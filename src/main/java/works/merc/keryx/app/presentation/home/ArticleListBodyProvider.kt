/*
 * Wraps the top-level articleListBody in a suspending operator; alreadyUnread may be null and is
 * passed through.
 */
package works.merc.keryx.app.presentation.home

/**
 * Adapts [articleListBody] for use as a combine transform.
 */
object ArticleListBodyProvider {
    suspend operator fun invoke(alreadyUnread: Boolean?, nothingUnread: Boolean): ArticleListBody =
        articleListBody(alreadyUnread, nothingUnread)
}
