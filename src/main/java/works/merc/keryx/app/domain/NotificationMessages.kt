package works.merc.keryx.app.domain

/**
 * Supplies the message text used in notifications.
 */
interface NotificationMessages {
    /** Text reporting that [count] new articles arrived. */
    suspend fun newArticles(count: Int): String
}
