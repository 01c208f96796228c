/*
 * Wires the app's object graph as three Koin modules: shared storage, domain services, the
 * app-wide coroutine scope and repositories; the self-updater; and the presentation controllers
 * with the home view model. Every definition is a lazy singleton (createdAtStart = false), so each
 * object is built on its first get() and reused after that. Several constructor arguments are
 * lambdas that call get() only when they are invoked. This lets SyncRepository, FeedRepository and
 * RefreshCycleRunner refer to one another without a cycle at construction time. The update and
 * presentation modules resolve types defined in the shared module, so they only work when loaded
 * alongside it.
 */
package works.merc.keryx.app.di

import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.bind
import org.koin.dsl.module
import works.merc.keryx.app.core.AppInfo
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.DatabaseDriverFactory
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.FtsSearch
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.remote.FaviconResolver
import works.merc.keryx.app.data.remote.FeedFetcher
import works.merc.keryx.app.data.remote.UpdateDownloader
import works.merc.keryx.app.domain.ActivityCenter
import works.merc.keryx.app.domain.AppForeground
import works.merc.keryx.app.domain.ArticleRepository
import works.merc.keryx.app.domain.CloudConnectionService
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.IdRemaps
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.NetworkUsagePolicy
import works.merc.keryx.app.domain.NewArticleNotifier
import works.merc.keryx.app.domain.NotificationMessages
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.OpmlImporter
import works.merc.keryx.app.domain.PendingLocalWrites
import works.merc.keryx.app.domain.RefreshCycleRunner
import works.merc.keryx.app.domain.SettingsFaviconMissStore
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SqlLimits
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.domain.SyncScheduler
import works.merc.keryx.app.domain.TagRepository
import works.merc.keryx.app.domain.UpdateChecker
import works.merc.keryx.app.domain.UpdateRepository
import works.merc.keryx.app.platform.AppDirs
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.NetworkConditionMonitor
import works.merc.keryx.app.platform.SelfUpdateCheckSupport
import works.merc.keryx.app.platform.detectInstallLocation
import works.merc.keryx.app.platform.platformNetworkConditionMonitor
import works.merc.keryx.app.platform.selfUpdateCheckSupported
import works.merc.keryx.app.presentation.ManualSync
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.NotificationAlerts
import works.merc.keryx.app.presentation.settings.CloudSyncController
import works.merc.keryx.app.presentation.settings.OpmlTransfer
import works.merc.keryx.app.presentation.settings.OpmlTransferController
import works.merc.keryx.app.presentation.settings.PreferencesController
import works.merc.keryx.app.presentation.setup.SetupController
import works.merc.keryx.app.ui.i18n.ComposeNotificationMessages
import works.merc.keryx.app.ui.settings.SettingsViewModel

/**
 * Core data, domain and platform singletons.
 */
fun sharedModule() = module(createdAtStart = false) {
    // Data
    single<SqlDriver> { DatabaseDriverFactory().create() }
    // The database is built on the single SqlDriver above, and SyncRepository is also handed that
    // same driver directly.
    single { KeryxDatabase(get()) }
    // SyncRepository also receives this FtsManager, so full-text index work goes through one
    // instance.
    single { FtsManager(get()) }
    single { FtsSearch(get()) }
    single { LocalSettingsStore() }
    // SystemClock is bound under the Clock interface, so consumers ask for get<Clock>() rather
    // than the concrete object.
    single<Clock> { SystemClock }
    single { NotificationCenter() }
    // SettingsRepository and HomeViewModel both receive this instance as writeFailures, so they
    // share one failure reporter.
    single { LocalWriteFailureReporter(get(), get()) }
    single { ActivityCenter() }
    single { AppForeground() }

    // Optional new-article notifier, delivering through the OS notification sink.
    single { NewArticleNotifier(get()) }
    single<NotificationMessages> { ComposeNotificationMessages() }

    // OS-reported network condition; gates automatic sync and compaction.
    single { platformNetworkConditionMonitor() }

    // Whether this platform build supports checking for self-updates.
    single { SelfUpdateCheckSupport { selfUpdateCheckSupported } }

    // App-wide scope for long-lived work: SupervisorJob so a failing child can't cancel its
    // siblings, plus a handler for uncaught failures.
    single {
        // Launched work runs on the Default pool. The handler only prints the stack trace, so an
        // uncaught child failure is logged and the scope stays active.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() },
        )
        // The scope is registered under the plain CoroutineScope type, so every
        // get<CoroutineScope>() in the graph returns this scope.
        scope
    }

    // SyncRepository and HomeViewModel both receive this one instance, so they observe the same
    // pending-write state.
    single { PendingLocalWrites() }

    // Repositories / services
    single {
        // The session, networkSyncable, flushPolicy and afterApply lambdas resolve CloudSession,
        // SettingsRepository, the monitor and FeedRepository only when SyncRepository calls them.
        // Eager lookup would loop, since FeedRepository's hook reaches RefreshCycleRunner, which
        // takes this repository. The sync works in the cache directory joined with "ks-sync" (its
        // temporary and downloaded files); the database it syncs is the driver's.
        SyncRepository(
            driver = get(),
            db = get(),
            ftsManager = get(),
            session = { get<CloudSession>().current() },
            clock = get(),
            scope = get<CoroutineScope>(),
            activity = get(),
            notifications = get(),
            localDb = FileIO.join(AppDirs.cacheDir(), "ks-sync"),
            // Automatic sync follows the network condition and the user's metered-sync setting.
            networkSyncable = {
                NetworkUsagePolicy.automaticSyncScopeFlow(
                    get<NetworkConditionMonitor>().condition,
                    get<SettingsRepository>().localSettings.meteredSyncModes(),
                )
            },
            pendingWrites = get<PendingLocalWrites>(),
            // Compaction only runs while the network condition allows it.
            flushPolicy = { NetworkUsagePolicy.compactionAllowedFlow(get<NetworkConditionMonitor>().condition) },
            afterApply = { get<FeedRepository>().refreshFavicons() },
            publishIdRemaps = { publishRemaps(this) },
        )
    }
    // SyncRepository also serves as the SyncScheduler port.
    single<SyncScheduler> { get<SyncRepository>() }
    single { CloudConnectionService(get(), get(), get()) }
    single {
        // timeoutSeconds reads SettingsRepository on every call, so a changed read timeout reaches
        // later fetches without rebuilding the fetcher.
        FeedFetcher(
            http = get(),
            timeoutSeconds = { get<SettingsRepository>().readTimeoutSeconds },
        )
    }
    // FeedFetcher and FaviconResolver both resolve http by type, so they share one HTTP binding.
    single { FaviconResolver(http = get()) }
    single { IdRemaps(get<KeryxDatabase>()) }
    single {
        // The store and the app scope are resolved by type; writeFailures is the reporter that
        // HomeViewModel also receives.
        SettingsRepository(
            get(),
            get(),
            writeFailures = get(),
        )
    }
    single { ArticleRepository(get(), get(), get(), get()) }
    single { TagRepository(get(), get(), get()) }
    single {
        // updateHook looks up RefreshCycleRunner only when it runs, because that runner takes this
        // FeedRepository as feedRepository. The SettingsFaviconMissStore is created here for this
        // repository and is not registered as its own binding.
        FeedRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            // Favicon misses are recorded through the settings store.
            favicons = SettingsFaviconMissStore(get()),
            sqlLimits = get(),
            updateHook = { get<RefreshCycleRunner>().runCycle() },
        )
    }
    // SQLite's bound-variable limit, which FeedRepository chunks its IN lists by.
    single { SqlLimits() }
    single { FolderRepository(get(), get(), get(), get()) }
    single { OpmlImporter(get(), get(), get()) }

    // Refresh cycle runner, also used by HomeViewModel.
    single {
        // The monitor is fetched once, and monitor::observe is a bound reference, so the runner
        // always observes this same monitor instance.
        val monitor = get<NetworkConditionMonitor>()
        RefreshCycleRunner(
            activity = get(),
            feedRepository = get(),
            syncRepository = get(),
            cloudSession = get(),
            notifier = get(),
            settings = get(),
            notificationMessages = get(),
            notifications = get(),
            clock = get(),
            foreground = get(),
            networkMonitor = monitor::observe,
        )
    }
}

/**
 * The self-updater graph.
 */
fun updateModule() = module(createdAtStart = false) {
    // Where this copy of the app is installed, detected once.
    single { detectInstallLocation() }
    // Version and update repository come straight from AppInfo. Location is the
    // detectInstallLocation result above, computed once because it is a singleton.
    single { UpdateChecker(get(), AppInfo.version, AppInfo.updateRepo, location = get()) }
    single { UpdateDownloader(get()) }
    // All six dependencies are resolved by type from this module and the shared module.
    single { UpdateRepository(get(), get(), get(), get(), get(), get()) }
}

/** Presentation controllers and view model. */
fun presentationModule() = module(createdAtStart = false) {
    // HomeViewModel takes the refresh runner and the manual-sync port.
    single {
        // The six positional arguments are resolved by type. refreshRunner is the same runner that
        // FeedRepository's update hook triggers. manualSync resolves to the CloudSyncController
        // below through its ManualSync binding.
        HomeViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            activity = get(),
            clock = get(),
            refreshRunner = get(),
            manualSync = get(),
            pendingWrites = get(),
            writeFailures = get(),
            idRemaps = get(),
        )
    }
    single { SetupController(get(), get(), get()) }
    single { NotificationAlerts(get()) }
    // bind ManualSync::class registers this same CloudSyncController instance under ManualSync
    // too, which is what HomeViewModel's manualSync = get() receives.
    single { CloudSyncController(get(), get(), get(), get(), get(), networkMonitor = get()) } bind ManualSync::class
    single { PreferencesController(get()) }
    single { OpmlTransfer(get(), get(), get(), get()) }
    // OpmlTransferController resolves the OpmlTransfer singleton above by type, along with one
    // other dependency.
    single { OpmlTransferController(get(), get()) }
    // The Settings dialog's tabs share this one view model.
    single { SettingsViewModel(get(), get(), get()) }
}
