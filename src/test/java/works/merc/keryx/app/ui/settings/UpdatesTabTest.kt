package works.merc.keryx.app.ui.settings

import android.app.Application
import android.content.ContentProvider
import android.os.Looper
import android.content.pm.ProviderInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.core.AppInfo
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.data.remote.UpdateDownloader
import works.merc.keryx.app.di.keryxHttpClient
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.UpdateChecker
import works.merc.keryx.app.domain.UpdateRepository
import works.merc.keryx.app.platform.AndroidAppContext
import works.merc.keryx.app.platform.detectInstallLocation
import works.merc.keryx.app.platform.update.AndroidUpdateInstaller
import works.merc.keryx.stubs.servers.ReleaseStandIn

@RunWith(RobolectricTestRunner::class)
class UpdatesTabTest {
    @get:Rule val rule = createComposeRule()
    private val releases = ReleaseStandIn()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun close() = releases.close()

    @Test
    fun findsANewerReleaseDownloadsItAndHandsItToTheInstaller() {
        AndroidAppContext.application = app
        (Class.forName("org.jetbrains.compose.resources.AndroidContextProvider").getDeclaredConstructor().newInstance() as ContentProvider)
            .attachInfo(app, ProviderInfo())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val http = keryxHttpClient(OkHttp)
        val location = detectInstallLocation()
        val settings = SettingsRepository(LocalSettingsStore(app.filesDir.path), CoroutineScope(Dispatchers.IO), LocalWriteFailureReporter(NotificationCenter(), SystemClock))
        val repository = UpdateRepository(
            UpdateChecker(http, AppInfo.version, AppInfo.updateRepo, location),
            UpdateDownloader(http), AndroidUpdateInstaller(), location, settings, SystemClock,
        )
        rule.setContent { UpdatesTabContent(repository) }

        rule.onNodeWithText("Check for updates").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Up to date").fetchSemanticsNodes().isNotEmpty() }

        val apk = ByteArray(70_000) { it.toByte() }
        releases.publish(AppInfo.updateRepo, "v1.1.0", "Fixes", mapOf("keryx-1.1.0.apk" to apk))
        rule.onNodeWithText("Check for updates").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Version 1.1.0 is now available").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download the update").performClick()
        // The committed session reports its result to the receiver, which then unregisters.
        rule.waitUntil(10_000) { repository.stage.value == null && app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(apk, File(app.cacheDir, "updates/1.1.0.apk").readBytes())
        val action = "works.merc.keryx.app.UPDATE_INSTALL_RESULT"
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == action })
        assertEquals(0, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) })
    }
}
