/*
 * The self-updater's state and steps: checks for a newer release, then downloads its file, checks
 * its size and hands it to the platform installer. One step runs at a time.
 */
package works.merc.keryx.app.domain

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.UpdateException
import works.merc.keryx.app.core.UpdateStage
import works.merc.keryx.app.data.remote.UpdateDownloader
import works.merc.keryx.app.platform.AppDirs
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.InstallLocation

/** The largest release file accepted when the release does not state its size. */
private const val MAX_UNSIZED_UPDATE_BYTES = 512L * 1024 * 1024

/** Checks for, downloads and installs updates of this [location]'s install. */
class UpdateRepository(
    private val checker: UpdateChecker,
    private val downloader: UpdateDownloader,
    private val installer: UpdateInstaller,
    private val location: InstallLocation,
    private val settings: SettingsRepository,
    private val clock: Clock,
) {
    private val _status = MutableStateFlow<UpdateStatus?>(null)

    /** The last outcome: of the check, or the failure of a later step; null before the first check. */
    val status: StateFlow<UpdateStatus?> = _status.asStateFlow()

    private val _available = MutableStateFlow<AvailableUpdate?>(null)

    /** The newer release that the last check found, with how to apply it; null when there is none. */
    val available: StateFlow<AvailableUpdate?> = _available.asStateFlow()

    private val _stage = MutableStateFlow<UpdateStage?>(null)

    /** The step running now; null when idle. */
    val stage: StateFlow<UpdateStage?> = _stage.asStateFlow()

    /**
     * Checks for a newer release. A check that reached a conclusion becomes the last check time;
     * null when the check failed or another step runs.
     */
    suspend fun check(): UpdateCheckOutcome? = step(UpdateStage.CHECK) {
        val status = checker.check()
        _status.value = status
        _available.value = (status as? UpdateStatus.Available)?.let {
            val plan = updatePlan(location, it.asset)
            AvailableUpdate(it.version, it.url, it.releaseNotes, it.asset, plan, installable = installer.canInstall(plan))
        }
        when {
            status is UpdateStatus.Failed -> null
            status is UpdateStatus.Available && awaitsReleaseAsset(location, status.asset) ->
                UpdateCheckOutcome.AWAITING_RELEASE
            else -> {
                settings.mutateLocalSettings { it.copy(lastUpdateCheckAt = clock.nowMillis()) }
                UpdateCheckOutcome.CONCLUSIVE
            }
        }
    }

    /**
     * Downloads the available update's file, checks its size and hands it to the installer; null
     * when there is nothing this app can install or another step runs. A failure also goes to
     * [status].
     */
    suspend fun install(): InstallLaunchResult? {
        val update = _available.value?.takeIf { it.installable } ?: return null
        val asset = update.asset ?: return null
        return step(UpdateStage.DOWNLOAD) {
            val path = FileIO.join(AppDirs.cacheDir(), "updates", "${update.version}.${asset.kind.fileExtension}")
            val maxBytes = if (asset.size > 0) asset.size else MAX_UNSIZED_UPDATE_BYTES
            val downloaded = downloader.download(asset.url, path, maxBytes)
            if (downloaded is Result.Err) return@step failed(UpdateStage.DOWNLOAD, downloaded.exception.message)
            _stage.value = UpdateStage.VERIFY
            val size = File(path).length()
            if (asset.size > 0 && size != asset.size) {
                return@step failed(UpdateStage.VERIFY, "Downloaded $size of ${asset.size} bytes")
            }
            _stage.value = UpdateStage.INSTALL
            val result = installer.install(path, update)
            if (result is InstallLaunchResult.Failed) failed(UpdateStage.INSTALL, result.reason) else result
        }
    }

    private fun failed(stage: UpdateStage, reason: String?): InstallLaunchResult.Failed {
        _status.value = UpdateStatus.Failed(UpdateException(stage, reason.orEmpty()))
        return InstallLaunchResult.Failed(reason.orEmpty())
    }

    /** Runs [block] as the one running step, starting at [first]; null when another step runs. */
    private suspend fun <T> step(first: UpdateStage, block: suspend () -> T): T? {
        if (!_stage.compareAndSet(null, first)) return null
        return try {
            block()
        } finally {
            _stage.value = null
        }
    }
}
