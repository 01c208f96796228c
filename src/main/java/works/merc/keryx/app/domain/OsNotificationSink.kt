/*
 * Posts sync notifications with a message and a count through an injected OS surface.
 */
package works.merc.keryx.app.domain

/**
 * Injected OS surface for sync notifications; implementations post a notification
 * carrying a message and a count.
 */
interface OsNotificationSink {
    suspend fun post(
        message: String,
        count: Int,
    )
}
