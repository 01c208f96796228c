package works.merc.keryx.app.presentation.settings

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.cloud.FileTokenStorage
import works.merc.keryx.app.data.cloud.fallbackTokenFileName
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudServerProbe
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.di.cloudSessionSingles
import works.merc.keryx.app.di.keryxHttpClient
import works.merc.keryx.app.domain.ActivityCenter
import works.merc.keryx.app.domain.AutoSyncScope
import works.merc.keryx.app.domain.CloudConnectionService
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.OAuthRedirects
import works.merc.keryx.app.domain.PendingLocalWrites
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.platform.AndroidAppContext
import works.merc.keryx.app.platform.UnrestrictedNetworkConditionMonitor
import works.merc.keryx.app.platform.androidLoginPageLauncher
import works.merc.keryx.app.presentation.setup.SetupController
import works.merc.keryx.app.ui.settings.SettingsViewModel
import works.merc.keryx.stubs.servers.CloudStandIns
import works.merc.keryx.stubs.servers.NextcloudStandIn

/** Setup and the Cloud sync tab over the real controllers, a Robolectric database and the Nextcloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncControllerTest {
    /**
     * Property initialisers run top to bottom, so this assignment comes first and every object
     * built below that reads AndroidAppContext sees the Robolectric application.
     */
    private val app = RuntimeEnvironment.getApplication().also { AndroidAppContext.application = it }
    private val nextcloud = NextcloudStandIn()
    /**
     * With a SupervisorJob, one failing child does not cancel its siblings; stop cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val koin = koinApplication {
        modules(
            module {
                single { keryxHttpClient(OkHttp) }
                single<Clock> { SystemClock }
                single { NotificationCenter() }
                // Tokens are kept in a file named by fallbackTokenFileName, and the second lambda
                // returns an empty map for every call.
                cloudSessionSingles({ FileTokenStorage(fallbackTokenFileName(it)) }, { _, _ -> emptyMap() }, androidLoginPageLauncher)
            },
        )
    }.koin
    private val session = koin.get<CloudSession>()
    /**
     * Settings and sync each get their own NotificationCenter, separate from the Koin one, so
     * notifications they post are not visible through koin.
     */
    private val settings = SettingsRepository(LocalSettingsStore(app.filesDir.path), scope, LocalWriteFailureReporter(NotificationCenter(), SystemClock))
    /**
     * The database is a real SQLite file in the Robolectric app's files directory.
     */
    private val driver = AndroidSqliteDriver(KeryxDatabase.Schema, app, File(app.filesDir, "keryx.db").path)
    private val activity = ActivityCenter()
    /**
     * The session lambda blocks on session.current() at each call; the auto-sync scope flow always
     * emits FULL, the later flow always emits true, and the final callback does nothing.
     */
    private val sync = SyncRepository(
        driver, KeryxDatabase(driver), FtsManager(driver), { runBlocking { session.current() } }, SystemClock, scope, activity,
        NotificationCenter(), File(app.cacheDir, "ks-sync").path, { flowOf(AutoSyncScope.FULL) }, PendingLocalWrites(),
        { flowOf(true) }, {},
    )
    private val cloudSync = CloudSyncController(
        session, settings, sync, CloudConnectionService(session, settings, sync), activity, UnrestrictedNetworkConditionMonitor,
    )
    private val setup = SetupController(settings, cloudSync, scope)
    private val vm = SettingsViewModel(cloudSync, PreferencesController(settings), settings)

    @After fun stop() {
        scope.cancel()
        nextcloud.close()
    }

    /**
     * Polls every 20 ms on the calling thread and throws a timeout cancellation if the condition
     * does not hold within 20 seconds.
     */
    private fun await(condition: () -> Boolean) = runBlocking { withTimeout(20_000) { while (!condition()) delay(20) } }

    @Test
    fun localOnlyCompletesSetup() {
        var done = false
        // Setup reports completion only through this callback, so the test polls the flag.
        setup.chooseLocalOnly { done = true }
        await { done }
        assertTrue(settings.isSetupComplete())
        assertNull(vm.connectedType.value)
    }

    @Test
    fun nextcloudConnectsSyncsAndDisconnects() = runBlocking {
        val request = NextcloudServerController(koin.get<NextcloudServerProbe>()::probe).apply { setUrl(nextcloud.url) }.submit()!!
        var done = false
        setup.connect(CloudStorageType.NEXTCLOUD, request) { done = true }
        // Waits for both the setup callback and the end of the first sync, because
        // initialSyncingType is null again only after that sync.
        await { done && vm.initialSyncingType.value == null }
        assertTrue(settings.isSetupComplete())
        assertEquals(CloudStorageType.NEXTCLOUD, vm.connectedType.value)
        assertEquals(nextcloud.url, vm.reconnectServerUrl())

        // A null lastSyncedAt is read as 0, so the first timestamp recorded after this point
        // counts as newer.
        val before = sync.lastSyncedAt() ?: 0
        await { vm.canSyncNow.value }
        vm.syncNow()
        await { (sync.lastSyncedAt() ?: 0) > before && vm.lastSyncedAtText.value != null }

        // The server revokes the app password: sync fails on the sign-in, and a reconnect signs in anew.
        nextcloud.appPasswords.clear()
        // canSyncNow must be true again before syncNow is called.
        await { vm.canSyncNow.value }
        vm.syncNow()
        await { vm.lastSyncAuthFailed.value }
        vm.reconnect(request)
        await { !vm.lastSyncAuthFailed.value && vm.canSyncNow.value }
        // After the reconnect the server holds exactly one app password, the one just issued.
        assertEquals(1, nextcloud.appPasswords.size)

        vm.disconnect()
        await { vm.connectedType.value == null }
        assertNull(session.connectedType())
        assertEquals("", settings.getLocalSettings().cloudStorageType)
        // Disconnecting also removes the app password from the server, not only the local session
        // and setting.
        assertTrue(nextcloud.appPasswords.isEmpty())
    }

    @Test
    fun switchingToAnotherProviderSignsOutOfTheFirst() = runBlocking {
        val standIns = CloudStandIns()
        val request = NextcloudServerController(koin.get<NextcloudServerProbe>()::probe).apply { setUrl(nextcloud.url) }.submit()!!
        vm.connect(CloudStorageType.NEXTCLOUD, request)
        await { vm.connectedType.value != null && vm.initialSyncingType.value == null }
        // Plays the browser: follows the sign-in page and hands its redirect into the app back to it.
        val browser = launch(Dispatchers.Default) {
            val http = HttpClient(OkHttp) { followRedirects = false }
            while (true) {
                // Takes the next activity Robolectric recorded as started; if there is none, it
                // waits 20 ms and the null from run falls through to continue.
                val page = shadowOf(app).nextStartedActivity?.dataString ?: run { delay(20); null } ?: continue
                // Only https pages are fetched, with redirects not followed, so the Location
                // header carries the redirect back into the app.
                if (page.startsWith("https://")) http.get(page).headers["Location"]?.let(OAuthRedirects::deliver)
            }
        }
        // The switch must sign out of Nextcloud, which leaves no app passwords on the server, and
        // finish the OneDrive sign-in that the browser loop answers.
        vm.switchTo(CloudStorageType.ONEDRIVE)
        await { vm.connectedType.value == CloudStorageType.ONEDRIVE && vm.initialSyncingType.value == null }
        browser.cancel()
        standIns.close()
        assertTrue(nextcloud.appPasswords.isEmpty())
        assertEquals(CloudStorageType.ONEDRIVE, session.connectedType())
        assertEquals(CloudStorageType.ONEDRIVE.id, settings.getLocalSettings().cloudStorageType)
    }

    @Test
    fun cancellingAConnectInProgressStoresNothing() = runBlocking {
        // No browser loop runs in this test, so the sign-in stays pending until it is cancelled.
        vm.connect(CloudStorageType.ONEDRIVE)
        await { vm.canCancelConnect.value }
        vm.cancelConnect()
        await { vm.connectingType.value == null }
        // A cancelled connect is not reported as a failed one.
        assertNull(vm.connectFailedType.value)
        assertNull(session.connectedType())
        assertFalse(settings.isSetupComplete())
    }

    @Test
    fun aWrongServerAddressShowsTheServerProblem() = runBlocking {
        val controller = NextcloudServerController(koin.get<NextcloudServerProbe>()::probe, "${nextcloud.url}/elsewhere")
        assertNull(controller.submit())
        assertEquals(ErrorKind.NEXTCLOUD_NOT_FOUND, controller.state.value.error)
        // The checking flag is false again once submit has returned its failure.
        assertFalse(controller.state.value.checking)
    }
}
