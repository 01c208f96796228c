/*
 * The cloud sync side of Settings and of Home's sync button. It connects, switches, reconnects and
 * disconnects a cloud provider, resets the cloud data and runs "sync now", each in its own
 * coroutine, and publishes what the Cloud sync tab shows. The connected type follows the stored
 * setting; the activity, phase, error and auth flags are mirrored from the ActivityCenter and the
 * SyncRepository by the collectors beside this file.
 */
package works.merc.keryx.app.presentation.settings

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.AppPasswordCredentials
import works.merc.keryx.app.domain.ActivityCenter
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.CloudConnectionService
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncPhase
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.domain.SyncTrigger
import works.merc.keryx.app.platform.NetworkConditionMonitor
import works.merc.keryx.app.presentation.DerivedStateFlow
import works.merc.keryx.app.presentation.ManualSync
import works.merc.keryx.app.presentation.ManualSyncEdge
import works.merc.keryx.app.presentation.derived
import works.merc.keryx.app.presentation.formatTimestamp

/**
 * Cloud connection and sync state for the Cloud sync tab, and the [ManualSync] port of Home.
 *
 * At most one connect runs at a time; [cancelConnect] ends it through [authorizationJob] without
 * storing anything. A connect that succeeds is recorded by [CloudConnectionService] and followed by
 * a first sync, during which [initialSyncingType] names the provider.
 */
class CloudSyncController(
    internal val cloudSession: CloudSession,
    internal val settingsRepository: SettingsRepository,
    internal val syncRepository: SyncRepository,
    private val connectionService: CloudConnectionService,
    activityCenter: ActivityCenter,
    networkMonitor: NetworkConditionMonitor,
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : ManualSync {
    /** The stored type at start; its lookup is done once in init, so the collector skips it. */
    internal val initialCloudStorageTypeId: String = settingsRepository.localSettings.value.cloudStorageType

    internal val _connectedType = MutableStateFlow<CloudStorageType?>(null)
    override val connectedType: StateFlow<CloudStorageType?> = _connectedType.asStateFlow()
    private val _connectingType = MutableStateFlow<CloudStorageType?>(null)
    val connectingType: StateFlow<CloudStorageType?> = _connectingType.asStateFlow()
    private val _initialSyncingType = MutableStateFlow<CloudStorageType?>(null)
    val initialSyncingType: StateFlow<CloudStorageType?> = _initialSyncingType.asStateFlow()
    private val _connectFailedType = MutableStateFlow<CloudStorageType?>(null)
    val connectFailedType: StateFlow<CloudStorageType?> = _connectFailedType.asStateFlow()

    /** The running connect, cancelled by [cancelConnect]; set and cleared by [ConnectFlowRunner]. */
    internal var authorizationJob: Job? = null
    internal val _canCancelConnect = MutableStateFlow(false)
    val canCancelConnect: StateFlow<Boolean> = _canCancelConnect.asStateFlow()

    private val _resetting = MutableStateFlow(false)
    val resetting: StateFlow<Boolean> = _resetting.asStateFlow()
    private val _disconnecting = MutableStateFlow(false)
    val disconnecting: StateFlow<Boolean> = _disconnecting.asStateFlow()

    internal val _idle = MutableStateFlow(true)
    internal val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()
    internal val _syncPhase = MutableStateFlow<SyncPhase?>(null)
    val syncPhase: StateFlow<SyncPhase> = _syncPhase.derived { it ?: SyncPhase.IDLE }
    internal val _lastSyncError = MutableStateFlow<ErrorKind?>(null)
    val lastSyncError: StateFlow<ErrorKind?> = _lastSyncError.asStateFlow()
    internal val _lastSyncAuthFailed = MutableStateFlow(false)
    override val lastSyncAuthFailed: StateFlow<Boolean> = _lastSyncAuthFailed.asStateFlow()
    private val _lastSyncedAtText = MutableStateFlow<String?>(null)
    val lastSyncedAtText: StateFlow<String?> = _lastSyncedAtText.asStateFlow()

    val syncDeferredForNetwork: StateFlow<Boolean> = syncRepository.syncDeferredForNetwork
    val meteredSyncMode: StateFlow<MeteredSyncMode> =
        settingsRepository.localSettings.derived { it.effectiveMeteredSyncMode }

    /** Whether this platform reports metered networks, so the metered mode means something. */
    val meteredSettingSupported: Boolean = networkMonitor.supported

    /** True while a connect, a first sync, any refresh or sync, a reset or a disconnect runs. */
    private val busy: Flow<Boolean> = combine(
        SnapshotMapFlow(_connectingType),
        SnapshotMapFlow(_initialSyncingType),
        MappedBooleanFlow(_idle),
        combine(_resetting, _disconnecting) { resetting, disconnecting -> resetting || disconnecting },
        BusyCombiner(),
    )

    override val canSyncNow: StateFlow<Boolean> = DerivedStateFlow(
        CanSyncNowFunction(this),
        combine(_connectedType, _lastSyncAuthFailed, busy) { connected, authFailed, busy ->
            connected != null && !authFailed && !busy
        },
    )
    private val _manualSyncEdges = MutableSharedFlow<ManualSyncEdge>(extraBufferCapacity = 2)
    override val manualSyncEdges: Flow<ManualSyncEdge> = _manualSyncEdges

    init {
        scope.launch {
            _connectedType.value = withContext(dispatcher) { cloudSession.connectedType() }
            CloudSyncStorageTypeFlow(settingsRepository.localSettings)
                .collect(CloudSyncStorageTypeCollector(Ref.BooleanRef().apply { element = true }, this@CloudSyncController))
        }
        scope.launch { IdleMapFlow(activityCenter.activity).collect(IdleCollector(this@CloudSyncController)) }
        scope.launch {
            flow { activityCenter.activity.collect(SyncingMapCollector(this)) }
                .distinctUntilChanged()
                .collect(SyncingRefreshCollector(this@CloudSyncController))
        }
        scope.launch { syncRepository.syncPhase.collect(SyncPhaseCollector(this@CloudSyncController)) }
        scope.launch { syncRepository.lastSyncError.collect(LastSyncErrorCollector(this@CloudSyncController)) }
        scope.launch { syncRepository.lastSyncAuthFailed.collect(LastSyncAuthFailedCollector(this@CloudSyncController)) }
    }

    /** Reads the time of the last finished sync into [lastSyncedAtText]. */
    internal suspend fun refreshLastSyncedAt() {
        _lastSyncedAtText.value = withContext(dispatcher) { syncRepository.lastSyncedAt() }?.formatTimestamp()
    }

    /** The current value of [canSyncNow], read from the same states its flow combines. */
    internal fun canSyncNowNow(): Boolean =
        _connectedType.value != null && !_lastSyncAuthFailed.value && _connectingType.value == null &&
            _initialSyncingType.value == null && _idle.value && !_resetting.value && !_disconnecting.value

    /** Connects [type] while nothing is connected; [onConnected] runs once it is stored. */
    fun connect(
        type: CloudStorageType,
        request: CloudConnectRequest = CloudConnectRequest.NONE,
        onConnected: () -> Unit = {},
    ) = runConnect(type, request, replacing = null, onConnected)

    /** Connects [type] in place of the connected provider, which is left only once the new one connects. */
    fun switchTo(type: CloudStorageType, request: CloudConnectRequest = CloudConnectRequest.NONE) =
        runConnect(type, request, replacing = _connectedType.value)

    /** Signs in again to the connected provider, e.g. after its authorization was revoked. */
    fun reconnect(request: CloudConnectRequest = CloudConnectRequest.NONE) {
        _connectedType.value?.let { runConnect(it, request, replacing = null) }
    }

    private fun runConnect(
        type: CloudStorageType,
        request: CloudConnectRequest,
        replacing: CloudStorageType?,
        onConnected: () -> Unit = {},
    ) {
        if (_connectingType.value != null) return
        _connectingType.value = type
        _connectFailedType.value = null
        scope.launch {
            val result = try {
                ConnectFlowRunner(cloudSession.connectFlows.getValue(type), request, this@CloudSyncController)(this)
            } finally {
                _connectingType.value = null
            }
            when (result) {
                // Cancelled: nothing was stored.
                null -> Unit
                is Result.Err -> _connectFailedType.value = type
                is Result.Ok -> {
                    _initialSyncingType.value = type
                    try {
                        if (replacing != null && replacing != type) connectionService.tearDown(replacing)
                        connectionService.completeConnect(type, result.value)
                        _connectedType.value = type
                        onConnected()
                        syncOnConnect()
                    } finally {
                        _initialSyncingType.value = null
                    }
                    refreshLastSyncedAt()
                }
            }
        }
    }

    /** Ends the running connect; its flow is cancelled before anything is stored. */
    fun cancelConnect() {
        authorizationJob?.cancel()
    }

    /** Forgets the connected provider's credentials and returns to local-only. */
    fun disconnect() {
        val type = _connectedType.value ?: return
        _disconnecting.value = true
        scope.launch {
            try {
                connectionService.tearDown(type)
                _connectedType.value = null
                _lastSyncedAtText.value = null
            } finally {
                _disconnecting.value = false
            }
        }
    }

    /** Replaces the cloud's data with this device's. */
    fun resetCloudData() {
        if (_resetting.value) return
        _resetting.value = true
        scope.launch {
            try {
                resetCloudDataSync()
            } finally {
                _resetting.value = false
            }
        }
    }

    /** Runs a manual sync when one may start now. */
    override fun syncNow() {
        if (!canSyncNowNow()) return
        scope.launch {
            _manualSyncEdges.emit(ManualSyncEdge.Started)
            try {
                syncRepository.sync(SyncTrigger.MANUAL)
            } finally {
                _manualSyncEdges.emit(ManualSyncEdge.Finished)
            }
        }
    }

    /** Stores the metered-network sync mode. */
    fun setMeteredSyncMode(mode: MeteredSyncMode) {
        settingsRepository.mutateLocalSettings { it.copy(meteredSyncModeId = mode.id) }
    }

    /** The server address of the connected provider, offered again when it asks to reconnect. */
    suspend fun reconnectServerUrl(): String? =
        withContext(dispatcher) { (cloudSession.credentials() as? AppPasswordCredentials)?.serverUrl }
}
