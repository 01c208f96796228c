/*
 * One cloud store as the session uses it: its sign-in flow, the credentials kept in its token
 * storage, and the store built over them. OAuth tokens that have expired are renewed once, under
 * a lock, before the store sees them, and the renewed tokens are saved.
 */
package works.merc.keryx.app.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.domain.CloudConnectFlow

/**
 * A connectable cloud store. [storage] builds the store over a credentials source; [renew] gets
 * fresh tokens for expired ones; [revoke] withdraws credentials on the server when signing out.
 */
class CloudProvider(
    val connectFlow: CloudConnectFlow,
    private val tokenStorage: TokenStorage,
    storage: (credentials: suspend () -> CloudCredentials?) -> CloudStorage,
    private val clock: Clock = SystemClock,
    private val renew: (suspend (OAuthTokens) -> Result<OAuthTokens>)? = null,
    private val revoke: suspend (CloudCredentials) -> Unit = {},
) {
    private val mutex = Mutex()
    private var cached: CloudCredentials? = null

    /** The store, reading its credentials through [credentials] on every operation. */
    val storage: CloudStorage = storage(::credentials)

    /**
     * The stored credentials, renewed first when they are expired OAuth tokens. A refused renewal
     * throws its exception, which the store reports as its result.
     */
    suspend fun credentials(): CloudCredentials? = mutex.withLock {
        val current = loadLocked() ?: return@withLock null
        if (current !is OAuthTokens || renew == null || !current.isExpired(clock.nowMillis())) return@withLock current
        when (val renewed = renew.invoke(current)) {
            is Result.Ok -> renewed.value.also { saveLocked(it) }
            is Result.Err -> throw renewed.exception
        }
    }

    /** True when credentials are stored. */
    suspend fun hasCredentials(): Boolean = mutex.withLock { loadLocked() != null }

    /** Stores [credentials]; the outcome says where they landed. */
    suspend fun save(credentials: CloudCredentials): TokenSaveOutcome = mutex.withLock { saveLocked(credentials) }

    /** Revokes the stored credentials on the server (best effort, ten seconds at most) and forgets them. */
    suspend fun signOut(): TokenClearOutcome = mutex.withLock {
        loadLocked()?.let { credentials ->
            withTimeoutOrNull(10_000) { runCatching { revoke(credentials) } }
                ?.exceptionOrNull()?.let { Log.warn(TOKEN_STORAGE_LOG_TAG, "Revoking credentials failed", it) }
        }
        forgetLocked()
    }

    /** Forgets the stored credentials without telling the server. */
    suspend fun forget(): TokenClearOutcome = mutex.withLock { forgetLocked() }

    private suspend fun loadLocked(): CloudCredentials? =
        cached ?: withContext(Dispatchers.IO) { tokenStorage.load() }.also { cached = it }

    private suspend fun saveLocked(credentials: CloudCredentials): TokenSaveOutcome {
        cached = credentials
        return withContext(Dispatchers.IO) { tokenStorage.save(credentials) }
    }

    private suspend fun forgetLocked(): TokenClearOutcome {
        cached = null
        return withContext(Dispatchers.IO) { tokenStorage.clear() }
    }
}
