package works.merc.keryx.app.domain

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import works.merc.keryx.app.data.local.LocalSettings
import works.merc.keryx.app.data.local.LocalSettingsStore

/**
 * This device's settings in memory, over [LocalSettingsStore]. A change shows in [localSettings]
 * at once and is written to the file in the background; [flush] writes it before returning. A
 * failed write is reported through [writeFailures], and the next write tries again.
 */
class SettingsRepository(
    private val store: LocalSettingsStore,
    private val scope: CoroutineScope,
    private val writeFailures: LocalWriteFailureReporter,
) {
    private val _localSettings = MutableStateFlow(store.load())
    val localSettings: StateFlow<LocalSettings> = _localSettings.asStateFlow()

    /** Serializes file writes, so an older value never lands after a newer one. */
    private val writeLock = Mutex()

    /** The read timeout that feed fetches use, read anew on each fetch. */
    val readTimeoutSeconds: Int
        get() = _localSettings.value.readTimeoutSeconds

    fun getLocalSettings(): LocalSettings = _localSettings.value

    /** Whether first-time setup is done: true once settings have been written to the file. */
    fun isSetupComplete(): Boolean = store.isSetupComplete()

    /** Applies [transform] to the settings and schedules the write. */
    fun mutateLocalSettings(transform: (LocalSettings) -> LocalSettings) {
        _localSettings.update(transform)
        scope.launch { write() }
    }

    /** Writes the current settings now. */
    suspend fun flush() = write()

    private suspend fun write() = withContext(Dispatchers.IO) {
        writeLock.withLock {
            try {
                store.save(_localSettings.value)
            } catch (e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                writeFailures.report(e)
            }
        }
    }
}
