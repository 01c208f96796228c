/*
 * Closed set of error categories that the UI turns into localized text, so every user-facing
 * failure must map to one of these values.
 */
package works.merc.keryx.app.core

/**
 * Категория ошибки для локализации на уровне UI.
 */
enum class ErrorKind {
    FEED_TIMEOUT,
    FEED_FETCH,
    FEED_PARSE,
    FEED_GONE,
    FEED_NOT_FOUND,
    CLOUD_AUTH,
    CLOUD_DATA_INCOMPATIBLE,
    CLOUD_STORAGE,
    CLOUD_STORAGE_FULL,
    SYNC_CONFLICT,
    SCHEMA_VERSION,
    UPDATE,
    NEXTCLOUD_HTTPS_REQUIRED,
    NEXTCLOUD_NOT_FOUND,
    NEXTCLOUD_UNREACHABLE,
    GENERIC,
}
