/*
 * The device's cloud connection: which provider holds credentials, and that provider's store.
 * One provider is connected at a time; which one is read from the token stores on first use.
 */
package works.merc.keryx.app.domain

import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.data.cloud.CloudCredentials
import works.merc.keryx.app.data.cloud.CloudProvider
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.cloud.TokenSaveOutcome

/**
 * Routes the app to the connected provider of [providers]. Saving credentials that could not go
 * to a secure store posts a warning to [notifications].
 */
class CloudSession(
    private val providers: Map<CloudStorageType, CloudProvider>,
    private val notifications: NotificationCenter,
    private val clock: Clock,
) {
    private val mutex = Mutex()
    private var loaded = false
    private var connected: CloudStorageType? = null

    /** The sign-in flow of each provider this build offers. */
    val connectFlows: Map<CloudStorageType, CloudConnectFlow> = providers.mapValues { it.value.connectFlow }

    /** The connected provider's store, or null when none is connected. */
    suspend fun current(): CloudStorage? = connectedType()?.let { providers.getValue(it).storage }

    /** The connected provider's credentials, or null when none is connected. */
    suspend fun credentials(): CloudCredentials? = connectedType()?.let { providers.getValue(it).credentials() }

    suspend fun isConnected(): Boolean = connectedType() != null

    suspend fun connectedType(): CloudStorageType? = mutex.withLock {
        if (!loaded) {
            connected = providers.entries.firstOrNull { it.value.hasCredentials() }?.key
            loaded = true
        }
        connected
    }

    /** Connects [type] with [credentials]; another provider's credentials are forgotten. */
    suspend fun saveCredentials(type: CloudStorageType, credentials: CloudCredentials) {
        val outcome = mutex.withLock {
            providers.filterKeys { it != type }.values.forEach { it.forget() }
            connected = type
            loaded = true
            providers.getValue(type).save(credentials)
        }
        val text = when (outcome) {
            TokenSaveOutcome.SECURE -> return
            TokenSaveOutcome.PLAINTEXT_FILE -> NotificationText.TokenStorageFallback
            TokenSaveOutcome.NOT_PERSISTED -> NotificationText.TokenStorageNotPersisted
        }
        notifications.addCoalescing(
            AppNotification(Uuid.random().toString(), AppNotificationLevel.WARNING, text, clock.nowMillis()),
        )
    }

    /** Signs [type] out: its credentials are revoked on the server where it can, and forgotten. */
    suspend fun disconnect(type: CloudStorageType) {
        mutex.withLock {
            providers[type]?.signOut()
            if (connected == type) connected = null
        }
    }
}
