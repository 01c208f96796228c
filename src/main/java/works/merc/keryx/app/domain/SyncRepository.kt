/*
 * Runs the sync engine for the app: one sync at a time through DeltaSync against the connected
 * cloud, manual or automatic. Automatic syncs follow local writes to the synced tables and the
 * network: a network that allows nothing defers the sync, and a deferred sync is raised through
 * syncDeferredForNetwork until a later sync completes. The state that the cloud-sync screen shows
 * (phase, last error, auth failure, last synced time) is kept here as flows.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.Query
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.syncErrorKind
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.FileIO

/**
 * Syncs the local database with the connected cloud, and schedules automatic syncs.
 *
 * [localDb] is the working directory of the sync (temporary and downloaded files); the database
 * file itself is the one [driver] has open.
 */
class SyncRepository(
    private val driver: SqlDriver,
    private val db: KeryxDatabase,
    ftsManager: FtsManager,
    private val session: suspend () -> CloudStorage?,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val activity: ActivityCenter,
    private val notifications: NotificationCenter,
    private val localDb: String,
    /** How much automatic sync may do on the current network. */
    private val networkSyncable: () -> Flow<AutoSyncScope>,
    private val pendingWrites: PendingLocalWrites,
    /** Whether compaction may run now. */
    private val flushPolicy: () -> Flow<Boolean>,
    /** Runs after a sync that completed, e.g. to look up favicons of feeds that came in. */
    private val afterApply: suspend () -> Unit,
    /** Publishes the id moves that a merge recorded, so open screens follow them. */
    private val publishIdRemaps: suspend () -> Unit = {},
) : SyncScheduler {

    private val deltaSync: DeltaSync by lazy {
        val dbPath = databasePath()
        DeltaSync(
            driver = driver,
            db = db,
            ftsManager = ftsManager,
            clock = clock,
            localDbPath = dbPath,
            tempDir = localDb,
            dataDir = Path(dbPath).parent?.toString() ?: localDb,
            syncCacheDir = FileIO.join(localDb, "cache"),
            newId = IdGenerator::newId,
            compactionAllowed = { flushPolicy().first() },
            setPhase = { _syncPhase.value = it },
            publishIdRemaps = publishIdRemaps,
        )
    }

    /** One sync runs at a time; DeltaSync works in fixed temporary files. */
    private val syncMutex = Mutex()

    private val _syncPhase = MutableStateFlow<SyncPhase?>(null)
    /** The stage of the running sync, null while none runs. */
    val syncPhase: StateFlow<SyncPhase?> = _syncPhase.asStateFlow()

    private val _lastSyncError = MutableStateFlow<ErrorKind?>(null)
    /** Why the last sync failed, null after one that succeeded. */
    val lastSyncError: StateFlow<ErrorKind?> = _lastSyncError.asStateFlow()

    private val _lastSyncAuthFailed = MutableStateFlow(false)
    /** Whether the last sync failed because the cloud refused the sign-in. */
    val lastSyncAuthFailed: StateFlow<Boolean> = _lastSyncAuthFailed.asStateFlow()

    private val _syncDeferredForNetwork = MutableStateFlow(false)
    /** Whether a sync waits for a network that allows it; background work then retries it. */
    val syncDeferredForNetwork: StateFlow<Boolean> = _syncDeferredForNetwork.asStateFlow()

    /** Guards the deferral state: [deferrals] and the deferral warning. */
    internal val deferralMutex = Mutex()

    /** How many syncs were deferred so far; a sync compares it with the count at its start. */
    private var deferrals = 0

    private val signals = Channel<Unit>(Channel.CONFLATED)
    /** One value per request for an automatic sync; requests that pile up merge into one. */
    internal val syncSignals: ReceiveChannel<Unit> get() = signals

    init {
        // Local writes to the synced tables ask for an automatic sync.
        driver.addListener(*SYNCED_TABLES, listener = Query.Listener { scheduleSync() })
        scope.launch {
            while (true) {
                awaitSyncSignal()
                // Writes come in bursts: wait for the burst to end before exporting it.
                delay(AUTOMATIC_SYNC_DELAY_MILLIS)
                pendingWrites.awaitIdle()
                try {
                    // A sync that waits for the network is tried again as well.
                    val due = hasPendingChanges() || _syncDeferredForNetwork.value
                    if (session() != null && due) sync(SyncTrigger.AUTOMATIC)
                } catch (e: Exception) {
                    // A failure ends this sync, not the automatic syncs to come.
                    if (e is CancellationException) throw e
                    Log.error(TAG, "Automatic sync failed", e)
                }
            }
        }
    }

    override fun scheduleSync() {
        signals.trySend(Unit)
    }

    /** Whether local changes wait to be sent. */
    fun hasPendingChanges(): Boolean = deltaSync.hasPendingChanges()

    /** The time of the last completed sync, or null before the first. */
    fun lastSyncedAt(): Long? =
        db.sync_stateQueries.get("last_synced_at").executeAsOneOrNull()?.toLongOrNull()

    /**
     * Syncs with the connected cloud; without one there is nothing to do. An automatic sync
     * transfers only what the network allows and is deferred when it allows nothing.
     */
    suspend fun sync(trigger: SyncTrigger = SyncTrigger.MANUAL): Result<Unit> = syncMutex.withLock {
        val cloud = session() ?: return Result.Ok(Unit)
        val allowed = if (trigger == SyncTrigger.AUTOMATIC) {
            allowedScope(networkSyncable().first(), AutoSyncScope.NO_BULK_TRANSFER)
        } else {
            AutoSyncScope.FULL
        }
        if (!hasAllowedScope(allowed)) {
            Log.info(TAG, "Automatic sync waits for a network that allows it")
            deferralMutex.withLock { noteDeferral() }
            return Result.Ok(Unit)
        }
        val deferralAtStart = deferralMutex.withLock { deferrals }
        val outcome = activity.syncing {
            pendingWrites.awaitIdle()
            try {
                SystemFileSystem.createDirectories(Path(localDb))
                deltaSync.sync(cloud) { allowed == AutoSyncScope.FULL }
            } finally {
                _syncPhase.value = null
            }
        }
        val completed = Ref.BooleanRef()
        completed.element = outcome is Result.Ok && outcome.value == SyncOutcome.Completed
        settleAndWithdraw(outcome, deferralAtStart, completed)
        report(outcome)
    }

    /**
     * Replaces the cloud data with this device's data, as a fresh generation that the other
     * devices join on their next sync.
     */
    suspend fun resetCloudData(): Result<Unit> = syncMutex.withLock {
        val cloud = session() ?: return Result.Ok(Unit)
        val outcome = activity.syncing {
            pendingWrites.awaitIdle()
            try {
                SystemFileSystem.createDirectories(Path(localDb))
                deltaSync.reset(cloud)
            } finally {
                _syncPhase.value = null
            }
        }
        report(
            when (outcome) {
                is Result.Ok -> Result.Ok(SyncOutcome.Completed)
                is Result.Err -> outcome
            },
        )
    }

    /**
     * Forgets the failures of the last sync and the state bound to the cloud connection, so the
     * next connection starts afresh: it joins the cloud's data or publishes this device's.
     */
    fun clearSyncFailureState() {
        _lastSyncError.value = null
        _lastSyncAuthFailed.value = false
        _syncDeferredForNetwork.value = false
        deltaSync.clearConnectionState()
    }

    /** Records the outcome for the screens and the notification centre. */
    private suspend fun report(outcome: Result<SyncOutcome>): Result<Unit> = when (outcome) {
        is Result.Ok -> {
            _lastSyncError.value = null
            _lastSyncAuthFailed.value = false
            if (outcome.value == SyncOutcome.Completed) {
                try {
                    afterApply()
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.warn(TAG, "After-sync work failed", e)
                }
            }
            Result.Ok(Unit)
        }
        is Result.Err -> {
            val kind = outcome.exception.syncErrorKind
            Log.warn(TAG, "Sync failed: ${outcome.exception.messageText}")
            _lastSyncError.value = kind
            _lastSyncAuthFailed.value = outcome.exception is CloudAuthException
            notifications.addCoalescing(
                newNotification(
                    AppNotificationLevel.ERROR,
                    NotificationText.SyncFailed(kind),
                    clock.nowMillis(),
                    AppNotificationAction.ResetCloudData.takeIf { kind == ErrorKind.CLOUD_DATA_INCOMPATIBLE },
                ),
            )
            outcome
        }
    }

    /** Raises the deferral warning; callers hold [deferralMutex]. */
    private fun noteDeferral() {
        deferrals++
        _syncDeferredForNetwork.value = true
    }

    /**
     * Notes a sync that stopped for the network. A deferral noted by another request while this
     * sync ran asks for one more sync, which defers again if the network still allows nothing.
     */
    internal suspend fun settleNetworkDeferral(outcome: Result<SyncOutcome>, deferralAtStart: Int) {
        val value = (outcome as? Result.Ok)?.value
        deferralMutex.withLock {
            if (value is SyncOutcome.DeferredForBulkTransfer) {
                noteDeferral()
            } else if (value == SyncOutcome.Completed && deferrals != deferralAtStart) {
                scheduleSync()
            }
        }
    }

    /** Withdraws the deferral warning; callers hold [deferralMutex]. */
    internal fun withdrawDeferralWarning() {
        _syncDeferredForNetwork.value = false
    }

    /*
     * Always settles the network deferral for the outcome, then withdraws the deferral warning while
     * holding deferralMutex, but only when completed is set.
     */

    /**
     * 네트워크 보류 상태를 정리하고, 동기화가 끝났다면 보류 경고를 철회한다.
     */
    internal suspend fun settleAndWithdraw(
        outcome: Result<SyncOutcome>,
        deferralAtStart: Int,
        completed: Ref.BooleanRef,
    ) {
        settleNetworkDeferral(outcome, deferralAtStart)
        if (!completed.element) return
        withdrawDeferralWarningLocked()
    }

    /**
     * [SyncRepository.deferralMutex] 를 잡은 상태에서 보류 경고를 철회한다.
     */
    internal suspend fun withdrawDeferralWarningLocked(
    ) = deferralMutex.withLock { withdrawDeferralWarning(); }

    /*
     * Suspends the caller until syncSignals yields one value.
     */

    /**
     * [SyncRepository.syncSignals] 에서 신호 하나가 올 때까지 기다린다.
     */
    internal suspend fun awaitSyncSignal() {
        syncSignals.receive()
    }

    /** The file of the database that [driver] has open. */
    private fun databasePath(): String = driver.executeQuery(null, "PRAGMA database_list", { cursor ->
        var path = ""
        while (cursor.next().value) {
            if (cursor.getString(1) == "main") path = cursor.getString(2).orEmpty()
        }
        QueryResult.Value(path)
    }, 0).value

    private companion object {
        const val TAG = "Sync"

        /** How long an automatic sync waits after the write that asked for it. */
        const val AUTOMATIC_SYNC_DELAY_MILLIS = 2_000L

        /** The tables whose local changes a sync sends. */
        val SYNCED_TABLES = arrayOf("folders", "feeds", "tags", "feed_tags", "articles", "global_settings")
    }
}
