package works.merc.keryx.app

import android.app.Application
import android.content.ContentProvider
import android.content.pm.ProviderInfo
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import works.merc.keryx.app.background.scheduleFeedRefresh
import works.merc.keryx.app.background.startDeferredSyncHandoff
import works.merc.keryx.app.di.platformModule
import works.merc.keryx.app.di.presentationModule
import works.merc.keryx.app.di.sharedModule
import works.merc.keryx.app.di.updateModule
import works.merc.keryx.app.domain.maybeRebuildFtsIndex
import works.merc.keryx.app.platform.AndroidAppContext
import works.merc.keryx.app.ui.home.HomeLayoutViewModel
import works.merc.keryx.app.ui.home.NotificationCenterViewModel
import works.merc.keryx.app.platform.AndroidFileSelector
import works.merc.keryx.app.platform.FileSelector
import works.merc.keryx.app.ui.menu.MenuController
import works.merc.keryx.app.ui.navigation.AddFeedRequests
import works.merc.keryx.app.ui.navigation.SettingsOpenRequests

/**
 * The app's process start: publishes the application context, starts Compose resources' context
 * provider and Koin with every module, then the background work.
 */
class KeryxApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AndroidAppContext.application = this
        startComposeResourcesContext()
        // A host that builds several Applications in one process (tests) keeps Koin's global
        // context: the previous one's app-wide work ends with it.
        GlobalContext.getOrNull()?.let { previous ->
            previous.getOrNull<CoroutineScope>()?.cancel()
            stopKoin()
        }
        val koin = startKoin {
            androidContext(this@KeryxApplication)
            modules(sharedModule(), updateModule(), presentationModule(), platformModule, uiModule)
        }.koin
        scheduleFeedRefresh(this)
        startDeferredSyncHandoff(koin)
        // The periodic refresh skips its own maintenance while this runs.
        koin.get<CoroutineScope>().launch {
            startupMaintenanceMutex.withLock { maybeRebuildFtsIndex(koin) }
        }
    }

    /**
     * Compose resources read their Context from a content provider that the OS starts before
     * onCreate on a device; hosts that start providers lazily would leave it unset, so it is
     * attached here (the class is internal to the library).
     */
    private fun startComposeResourcesContext() {
        val provider = Class.forName("org.jetbrains.compose.resources.AndroidContextProvider")
            .getDeclaredConstructor().newInstance() as ContentProvider
        provider.attachInfo(this, ProviderInfo().apply { authority = "$packageName.resources.AndroidContextProvider" })
    }
}

/** The UI singletons that screens ask Koin for. */
val uiModule = module {
    single { MenuController() }
    single { SettingsOpenRequests() }
    single { AddFeedRequests() }
    single { HomeLayoutViewModel() }
    single { NotificationCenterViewModel(get(), get()) }
    single<FileSelector> { AndroidFileSelector }
}
