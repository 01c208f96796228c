@file:JvmName("TokenStorageKt")

package works.merc.keryx.app.data.cloud

/** Shared log tag for the [TokenStorage] diagnostics. */
public const val TOKEN_STORAGE_LOG_TAG: String = "TokenStorage"
