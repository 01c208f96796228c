/*
 * Defines a closed set of notification cases, each carrying only the data its message needs: a
 * feed title, a version string, or an error or failure kind, while the data objects carry nothing.
 */
package works.merc.keryx.app.core

/** Domain layer identifies notifications without importing Compose/Android. */
sealed interface NotificationText {
    data class FeedUrlChanged(val feedTitle: String) : NotificationText
    data class FeedGone(val feedTitle: String) : NotificationText
    data object AppTranslocated : NotificationText
    data class UpdateAvailable(val version: String) : NotificationText
    data class UpdateReadyToInstall(val version: String) : NotificationText
    data object TokenStorageFallback : NotificationText
    /**
     * Equality between two SyncFailed values depends only on the ErrorKind reason.
     */
    data class SyncFailed(val reason: ErrorKind) : NotificationText
    data object TokenStorageNotPersisted : NotificationText
    data class LocalWriteFailed(val kind: LocalWriteFailureKind) : NotificationText
    data object RefreshFailed : NotificationText
}
