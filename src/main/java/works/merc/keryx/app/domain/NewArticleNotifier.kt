package works.merc.keryx.app.domain

/** Tells the user about new articles through the OS notification [sink]. */
class NewArticleNotifier(private val sink: OsNotificationSink) {
    /** Posts one notification counting [count] new articles, worded by [messages]; none for 0. */
    suspend fun notifyNewArticles(count: Int, messages: NotificationMessages) {
        if (count > 0) sink.post(messages.newArticles(count), count)
    }
}
