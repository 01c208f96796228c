/*
 * Runs each cloud storage backend the app wires up, under Robolectric, against the nextcloud and
 * standIns objects, which are closed after every test. Each test builds a fresh Koin graph from
 * platformModule plus a Clock and a NotificationCenter. It connects through that type's
 * CloudConnectFlow and saves the returned credentials into the CloudSession. For flows that open a
 * page, a coroutine plays the browser: it fetches each https page without following redirects and
 * passes the Location header to OAuthRedirects. The exercise helper then drives one CloudStorage
 * through create, upload with revision checks, list, download, rename and delete.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.NextcloudServerException
import works.merc.keryx.app.core.NextcloudServerProblem
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudServerProbe
import works.merc.keryx.app.di.platformModule
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.OAuthRedirects
import works.merc.keryx.app.platform.AndroidAppContext
import works.merc.keryx.stubs.servers.CloudStandIns
import works.merc.keryx.stubs.servers.NextcloudStandIn

@RunWith(RobolectricTestRunner::class)
class CloudProvidersTest {
    /**
     * A getter, so each access asks Robolectric for the application of the test now running.
     */
    private val application get() = RuntimeEnvironment.getApplication()
    private val nextcloud = NextcloudStandIn()
    private val standIns = CloudStandIns()

    /**
     * Runs before every test, so anything in the graph that reads AndroidAppContext sees this
     * test's application.
     */
    @Before fun start() { AndroidAppContext.application = application }

    @After fun stop() {
        nextcloud.close()
        standIns.close()
    }

    /** The cloud half of the app's graph: the platform module and what it takes from the shared one. */
    private fun koin(): Koin = koinApplication {
        // Each call builds a separate graph, so asking a second graph for CloudSession shows what
        // was persisted rather than what one instance holds in memory.
        modules(platformModule, module { single<Clock> { SystemClock }; single { NotificationCenter() } })
    }.koin

    /** Plays browser and OS: follows each page the app opens and hands a redirect into the app back to it. */
    private fun CoroutineScope.browser(): Job = launch {
        // Redirects are not followed so that the 3xx answer's Location header can be read and
        // delivered to the app.
        val http = HttpClient(OkHttp) { followRedirects = false }
        while (true) {
            // nextStartedActivity pops the next started intent. When there is none, the run block
            // waits 20 ms and yields null, which falls through to continue, so the loop polls
            // until it is cancelled.
            val page = shadowOf(application).nextStartedActivity?.dataString ?: run { delay(20); null } ?: continue
            // Only https pages are fetched. Their Location target goes to OAuthRedirects.deliver,
            // as the OS would hand a redirect into the app.
            if (page.startsWith("https://")) http.get(page).headers["Location"]?.let(OAuthRedirects::deliver)
        }
    }

    /**
     * getValue throws if the map has no flow for the type, and ok() throws on an Err. Credentials
     * are saved before the session is returned, so callers see the type as connected.
     */
    private suspend fun Koin.connect(type: CloudStorageType, request: CloudConnectRequest = CloudConnectRequest.NONE): CloudSession {
        val credentials = get<Map<CloudStorageType, CloudConnectFlow>>().getValue(type).connect(request).ok()
        return get<CloudSession>().also { it.saveCredentials(type, credentials) }
    }

    @Test
    fun nextcloudConnectStoresCredentialsAndDisconnectForgetsThem() = runBlocking {
        val session = koin().connect(CloudStorageType.NEXTCLOUD, CloudConnectRequest(nextcloud.url))
        assertEquals(1, nextcloud.appPasswords.size)
        // The type is read from a new graph, which proves the credentials were stored outside the
        // first session.
        assertEquals(CloudStorageType.NEXTCLOUD, koin().get<CloudSession>().connectedType())

        session.disconnect(CloudStorageType.NEXTCLOUD)
        assertFalse(session.isConnected())
        assertNull(koin().get<CloudSession>().connectedType())
        // Disconnect must also revoke the server-side app password that connect created, not just
        // forget it locally.
        assertTrue("the app password is revoked", nextcloud.appPasswords.isEmpty())
    }

    @Test
    fun wrongAndPlainHttpNextcloudAddressesAreRefused() = runBlocking {
        val koin = koin()
        val probe = koin.get<NextcloudServerProbe>()
        // Only the scheme changes, so the refusal comes from the http scheme and not from the
        // address.
        val plain = probe.probe(nextcloud.url.replace("https:", "http:")).problem()
        val notNextcloud = probe.probe("${nextcloud.url}/elsewhere").problem()
        val unreachable = probe.probe("https://localhost:1").problem()
        assertEquals(NextcloudServerProblem.HTTPS_REQUIRED, plain.problem)
        assertEquals(NextcloudServerProblem.NOT_NEXTCLOUD, notNextcloud.problem)
        assertEquals(NextcloudServerProblem.UNREACHABLE, unreachable.problem)
        // Three distinct messages mean each problem gets its own text for the user.
        assertEquals(3, setOf(plain.message, notNextcloud.message, unreachable.message).size)
        val flow = koin.get<Map<CloudStorageType, CloudConnectFlow>>().getValue(CloudStorageType.NEXTCLOUD)
        // The connect flow applies the same https rule before doing anything else, so no app
        // password is created, as the next line checks.
        assertEquals(NextcloudServerProblem.HTTPS_REQUIRED, flow.connect(CloudConnectRequest("http://localhost")).problem().problem)
        assertTrue(nextcloud.appPasswords.isEmpty())
    }

    @Test
    fun everyStoreKeepsFilesAndRefusesConflictingWrites() = runBlocking {
        // Started before the loop so that page-based flows can finish. It is cancelled afterwards
        // because its loop never ends on its own.
        val browser = browser()
        // Covers every entry, so a new CloudStorageType without a flow in the graph fails at
        // getValue.
        for (type in CloudStorageType.entries) {
            val request = if (type == CloudStorageType.NEXTCLOUD) CloudConnectRequest(nextcloud.url) else CloudConnectRequest.NONE
            // current() returns the store for the type just connected, and type.id labels each
            // assertion so a failure names the backend.
            koin().connect(type, request).current()!!.exercise(type.id)
        }
        browser.cancel()
    }

    @Test
    fun anExpiredOAuthTokenIsRefreshedOnce() = runBlocking {
        val browser = browser()
        val session = koin().connect(CloudStorageType.ONEDRIVE)
        browser.cancel()
        // Reads back the token file that connect wrote for ONEDRIVE.
        val stored = FileTokenStorage(fallbackTokenFileName(CloudStorageType.ONEDRIVE)).load() as OAuthTokens
        // With expiresAtMillis 0 the saved token is already expired, which forces a refresh on
        // first use.
        session.saveCredentials(CloudStorageType.ONEDRIVE, stored.copy(expiresAtMillis = 0))
        // A fresh graph, so the store starts from the expired tokens on disk.
        val store = koin().get<CloudSession>().current()!!
        store.list("").ok()
        store.list("").ok()
        // Two calls but one refresh: the first call renews the token and the second reuses the
        // renewed one.
        assertEquals(1, standIns.microsoft.refreshes.get())
    }

    /** Upload, list, download, rename, delete, and a write over a revision that moved on. */
    private suspend fun CloudStorage.exercise(label: String) {
        val dir = application.cacheDir
        val one = File(dir, "one").apply { writeText("one") }
        val two = File(dir, "two").apply { writeText("two") }
        // The path must not exist yet, so the store has to start empty for each type. created.rev
        // is the first revision.
        val created = create("/ks-a.db.gz", one.path).ok()
        // create never overwrites: a second create on the same path must report a conflict.
        assertTrue(label, create("/ks-a.db.gz", two.path).conflict())
        val updated = upload("/ks-a.db.gz", two.path, expectedRev = created.rev).ok()
        // created.rev is stale once the previous upload renewed the revision, so this write is
        // refused.
        assertTrue(label, upload("/ks-a.db.gz", one.path, expectedRev = created.rev).conflict())
        // The prefix has no leading slash, and names come back without one.
        assertEquals(label, listOf("ks-a.db.gz"), list("ks-").ok().map { it.name })
        val copy = File(dir, "copy")
        // The download reports the revision of the second upload, and the next line checks its
        // bytes.
        assertEquals(label, updated.rev, download("/ks-a.db.gz", copy.path).ok().rev)
        assertEquals(label, "two", copy.readText())
        rename("/ks-a.db.gz", "/ks-b.db.gz").ok()
        // After a rename the old path has no metadata (Ok(null)) rather than an error.
        assertNull(label, metadata("/ks-a.db.gz").ok())
        delete("/ks-b.db.gz").ok()
        // An empty list after the delete shows the rename left no copy behind.
        assertEquals(label, emptyList<CloudFileEntry>(), list("").ok())
    }

    /**
     * Unwraps Ok. Any other result fails the test, with the result in the message.
     */
    private fun <T> Result<T>.ok(): T = ((this as? Result.Ok) ?: error("expected Ok, got $this")).value

    /**
     * True only for an Err carrying SyncConflictException. An Ok gives false.
     */
    private fun Result<*>.conflict() = (this as? Result.Err)?.exception is SyncConflictException

    /**
     * Casts straight to Err and NextcloudServerException, so an Ok or another exception fails the
     * test with a ClassCastException.
     */
    private fun Result<*>.problem() = (this as Result.Err).exception as NextcloudServerException
}
