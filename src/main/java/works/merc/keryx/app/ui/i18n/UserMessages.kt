/*
 * Turns the domain's message values (error kinds, notification texts, info-dialog texts) into
 * localized strings: composable forms for the screens, suspend forms for code outside composition.
 */
package works.merc.keryx.app.ui.i18n

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.InfoDialogText
import works.merc.keryx.app.core.LocalWriteFailureKind
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.error_cloud_auth
import works.merc.keryx.app.resources.error_cloud_data_incompatible
import works.merc.keryx.app.resources.error_cloud_storage
import works.merc.keryx.app.resources.error_feed_fetch
import works.merc.keryx.app.resources.error_feed_gone
import works.merc.keryx.app.resources.error_feed_not_found
import works.merc.keryx.app.resources.error_feed_parse
import works.merc.keryx.app.resources.error_feed_timeout
import works.merc.keryx.app.resources.error_generic
import works.merc.keryx.app.resources.error_schema_version
import works.merc.keryx.app.resources.error_sync_conflict
import works.merc.keryx.app.resources.error_update
import works.merc.keryx.app.resources.feed_gone_message
import works.merc.keryx.app.resources.feed_url_changed
import works.merc.keryx.app.resources.notification_app_translocated
import works.merc.keryx.app.resources.notification_app_translocated_detail
import works.merc.keryx.app.resources.notification_local_write_failed_busy
import works.merc.keryx.app.resources.notification_local_write_failed_busy_detail
import works.merc.keryx.app.resources.notification_local_write_failed_disk_full
import works.merc.keryx.app.resources.notification_local_write_failed_disk_full_detail
import works.merc.keryx.app.resources.notification_local_write_failed_other
import works.merc.keryx.app.resources.notification_local_write_failed_other_detail
import works.merc.keryx.app.resources.notification_refresh_failed
import works.merc.keryx.app.resources.notification_refresh_failed_detail
import works.merc.keryx.app.resources.notification_token_storage_fallback
import works.merc.keryx.app.resources.notification_token_storage_fallback_detail
import works.merc.keryx.app.resources.notification_token_storage_not_persisted
import works.merc.keryx.app.resources.notification_token_storage_not_persisted_detail
import works.merc.keryx.app.resources.update_available_notification
import works.merc.keryx.app.resources.update_ready_notification

/**
 * Each kind resolves through the private ErrorKind.resource() mapping at the end of the file, so
 * several kinds can show the same text; for example, CLOUD_STORAGE_FULL shows the CLOUD_STORAGE
 * message.
 */
@Composable
fun errorMessage(kind: ErrorKind): String = stringResource(kind.resource())

/**
 * Without the JvmName, this extension and the plain errorMessage(kind) above would both compile to
 * a static errorMessage method taking one ErrorKind, and the two JVM signatures would clash.
 */
@Composable
@JvmName("errorMessageOfKind")
fun ErrorKind.errorMessage(): String = errorMessage(this)

/** The longer explanation an info dialog shows. */
@Composable
fun infoDialogText(text: InfoDialogText): String = stringResource(text.resource())

/** The line a notification shows in the notification centre. */
@Composable
fun NotificationText.notificationText(): String {
    // message() yields the resource and its format arguments, and the spread passes them as
    // varargs; FeedUrlChanged, for example, supplies its feedTitle as the single argument.
    val (resource, args) = message()
    // stringResource is read in composition, so the line follows the current locale when the
    // screen recomposes.
    return stringResource(resource, *args)
}

/** [notificationText] for code outside composition, such as a snackbar. */
suspend fun NotificationText.resolveNotificationText(): String {
    // This uses the same message() pair as the composable form, so a snackbar and the centre show
    // identical text; getString suspends instead of needing a composition.
    val (resource, args) = message()
    return getString(resource, *args)
}

/**
 * The JvmName keeps this plain function from clashing on the JVM with the extension of the same
 * name, which also compiles to a static method taking one NotificationText.
 */
@JvmName("resolveNotificationTextOf")
suspend fun resolveNotificationText(text: NotificationText): String = text.resolveNotificationText()

/**
 * This is a when expression with no else, so the compiler rejects it until every NotificationText
 * case is mapped. Cases with data pass one field as the format argument; the others pass an empty
 * array.
 */
private fun NotificationText.message(): Pair<StringResource, Array<Any>> = when (this) {
    is NotificationText.FeedUrlChanged -> Res.string.feed_url_changed to arrayOf(feedTitle)
    is NotificationText.FeedGone -> Res.string.feed_gone_message to arrayOf(feedTitle)
    // Cases matched without `is` are single values carrying no data, so they take no arguments.
    NotificationText.AppTranslocated -> Res.string.notification_app_translocated to emptyArray()
    is NotificationText.UpdateAvailable -> Res.string.update_available_notification to arrayOf(version)
    is NotificationText.UpdateReadyToInstall -> Res.string.update_ready_notification to arrayOf(version)
    NotificationText.TokenStorageFallback -> Res.string.notification_token_storage_fallback to emptyArray()
    is NotificationText.SyncFailed -> reason.resource() to emptyArray()
    NotificationText.TokenStorageNotPersisted -> Res.string.notification_token_storage_not_persisted to emptyArray()
    is NotificationText.LocalWriteFailed -> when (kind) {
        // The nested when picks one of three resources by write-failure kind, and the trailing `to
        // emptyArray()` pairs whichever one it picks with no arguments.
        LocalWriteFailureKind.BUSY -> Res.string.notification_local_write_failed_busy
        LocalWriteFailureKind.DISK_FULL -> Res.string.notification_local_write_failed_disk_full
        LocalWriteFailureKind.OTHER -> Res.string.notification_local_write_failed_other
    } to emptyArray()
    NotificationText.RefreshFailed -> Res.string.notification_refresh_failed to emptyArray()
}

/**
 * These are the detail strings an info dialog shows. Each local-write failure kind has its own
 * constant here, whereas NotificationText carries the kind inside one LocalWriteFailed case.
 */
private fun InfoDialogText.resource(): StringResource = when (this) {
    InfoDialogText.TOKEN_STORAGE_FALLBACK -> Res.string.notification_token_storage_fallback_detail
    InfoDialogText.TOKEN_STORAGE_NOT_PERSISTED -> Res.string.notification_token_storage_not_persisted_detail
    InfoDialogText.APP_TRANSLOCATED -> Res.string.notification_app_translocated_detail
    InfoDialogText.REFRESH_FAILED -> Res.string.notification_refresh_failed_detail
    InfoDialogText.LOCAL_WRITE_FAILED_BUSY -> Res.string.notification_local_write_failed_busy_detail
    InfoDialogText.LOCAL_WRITE_FAILED_DISK_FULL -> Res.string.notification_local_write_failed_disk_full_detail
    InfoDialogText.LOCAL_WRITE_FAILED_OTHER -> Res.string.notification_local_write_failed_other_detail
}

/** Kinds without a message of their own share the nearest one (storage problems, for example). */
private fun ErrorKind.resource(): StringResource = when (this) {
    // Like message(), this exhaustive when makes a new ErrorKind fail to compile until it is given
    // a resource.
    ErrorKind.FEED_TIMEOUT -> Res.string.error_feed_timeout
    ErrorKind.FEED_FETCH -> Res.string.error_feed_fetch
    ErrorKind.FEED_PARSE -> Res.string.error_feed_parse
    ErrorKind.FEED_GONE -> Res.string.error_feed_gone
    ErrorKind.FEED_NOT_FOUND -> Res.string.error_feed_not_found
    ErrorKind.CLOUD_AUTH -> Res.string.error_cloud_auth
    ErrorKind.CLOUD_DATA_INCOMPATIBLE -> Res.string.error_cloud_data_incompatible
    // Both storage kinds share the general cloud storage message; a full store gets no wording of
    // its own.
    ErrorKind.CLOUD_STORAGE, ErrorKind.CLOUD_STORAGE_FULL -> Res.string.error_cloud_storage
    ErrorKind.SYNC_CONFLICT -> Res.string.error_sync_conflict
    ErrorKind.SCHEMA_VERSION -> Res.string.error_schema_version
    ErrorKind.UPDATE -> Res.string.error_update
    // All three Nextcloud connection kinds fall back to the cloud storage message too.
    ErrorKind.NEXTCLOUD_HTTPS_REQUIRED, ErrorKind.NEXTCLOUD_NOT_FOUND, ErrorKind.NEXTCLOUD_UNREACHABLE ->
        Res.string.error_cloud_storage
    // GENERIC is mapped explicitly, not caught by an else, so an unmapped kind never lands here
    // silently.
    ErrorKind.GENERIC -> Res.string.error_generic
}
