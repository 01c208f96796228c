/*
 * Runs the main activity end to end and checks the Data, General, Cloud sync, Notifications and
 * Updates tabs of Settings against the real Koin graph. Where a tab talks to the network, the
 * ReleaseStandIn and NextcloudStandIn servers answer. Each test goes through openSettingsTab: it
 * finishes first-run setup, lets the test prepare data, then opens the overflow menu and the
 * chosen tab inside the dialog. Document pickers and permission requests are answered through
 * Robolectric shadows of the activity. Servers a test opens are kept in fields so close can shut
 * them after each test.
 */
package works.merc.keryx.app.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.material3.Typography
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import app.cash.sqldelight.db.SqlDriver
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.KeryxApplication
import works.merc.keryx.app.MainActivity
import works.merc.keryx.app.core.AppInfo
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.domain.UpdateRepository
import works.merc.keryx.app.domain.checkForUpdateAndNotify
import works.merc.keryx.stubs.servers.NextcloudStandIn
import works.merc.keryx.stubs.servers.ReleaseStandIn

/** The Data, Notifications and Updates tabs of Settings, opened from the menu of the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so lookups made after a test reruns
     * KeryxApplication.onCreate go to whatever Koin instance is current then.
     */
    private val koin get() = KoinPlatform.getKoin()
    /**
     * Set only by the tests that start a server and null otherwise, so close shuts only what was
     * opened.
     */
    private var releases: ReleaseStandIn? = null
    private var nextcloud: NextcloudStandIn? = null

    @After
    fun close() {
        releases?.close()
        nextcloud?.close()
    }

    /**
     * Polls up to ten seconds until some node shows exactly this text, for text that appears only
     * after asynchronous work such as an export or a network check.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Starts as a new user ([start]: local only), after [before] opens [tab] of Settings from the menu. */
    private fun openSettingsTab(
        tab: String,
        start: () -> Unit = { rule.onNode(hasText("Use locally only") and hasClickAction()).performClick() },
        before: () -> Unit = {},
    ) {
        start()
        // The menu button may not be there right after setup, so it is awaited before the before
        // hook and the menu clicks run.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
        before()
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Settings…").performClick()
        // The tab name is matched only inside the dialog, since the same text could also appear on
        // the screen behind it.
        rule.onNode(hasText(tab) and hasAnyAncestor(isDialog())).performClick()
    }

    /** Picks [file] in the document dialog that the tab opened. */
    private fun pickDocument(file: File) {
        // No picker is shown under Robolectric. The shadow records the activity started for a
        // result, and the test replies with RESULT_OK and a file URI as if the user had picked the
        // file.
        val activity = shadowOf(rule.activity)
        // The tab may launch the picker asynchronously, so the request is awaited before it is
        // taken.
        rule.waitUntil(10_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        // The result is delivered on the UI thread, where the activity's result callbacks run.
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun opmlExportedFromTheDataTabImportsIntoAnEmptyApp() {
        val file = File(rule.activity.cacheDir, "subscriptions.opml")
        // The before hook runs after setup and puts one feed into the News folder and one outside
        // any folder. The round trip must keep both placements.
        openSettingsTab("Data") {
            val news = koin.get<FolderRepository>().createFolder("News")
            koin.get<FeedRepository>().subscribe("https://example.org/a.xml", "A", news)
            koin.get<FeedRepository>().subscribe("https://example.org/b.xml", "B", null)
        }
        rule.onNodeWithText("Export OPML").performClick()
        pickDocument(file)
        waitForText("Exported")

        // The app starts anew on an empty database; the activity comes back with the open tab.
        koin.get<SqlDriver>().close()
        rule.activity.deleteDatabase("keryx.db")
        (rule.activity.application as KeryxApplication).onCreate()
        rule.activityRule.scenario.recreate()
        // Because the tab survives recreation, Import OPML is awaited directly without reopening
        // Settings.
        waitForText("Import OPML")
        rule.onNodeWithText("Import OPML").performClick()
        pickDocument(file)
        // The message confirms both outlines were imported before the repositories are read.
        waitForText("2 feeds added")
        // Folder ids come from the new database, so feeds are compared by folder name. A must be
        // back in News and B in no folder, giving the pair set News to A and null to B.
        val folders = runBlocking { koin.get<FolderRepository>().folders.first() }.associate { it.id to it.name }
        val feeds = runBlocking { koin.get<FeedRepository>().feeds.first() }.map { folders[it.folder_id] to it.title }
        assertEquals(setOf("News" to "A", null to "B"), feeds.toSet())
    }

    @Test
    fun aTextSizeChosenOnTheGeneralTabScalesTheThemeAfterARestart() {
        openSettingsTab("General")
        // Large is the choice the final assertion ties to a scale of 1.15 of the default body
        // size.
        rule.onAllNodesWithText("Large").onFirst().performClick()
        // The choice is written out before onCreate and recreate restart the app, so the restarted
        // theme has to get the scale from stored settings.
        runBlocking { koin.get<SettingsRepository>().flush() }
        (rule.activity.application as KeryxApplication).onCreate()
        rule.activityRule.scenario.recreate()
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the label's single layout, whose style carries
        // the themed font size.
        rule.onNodeWithText("Text size").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // Typography's default bodyLarge is 16 sp, so the label is expected at 16 × 1.15 = 18.4,
        // within 0.01.
        assertEquals(Typography().bodyLarge.fontSize.value * 1.15f, layouts.single().layoutInput.style.fontSize.value, 0.01f)
    }

    @Test
    fun aNextcloudConnectedAtSetupSyncsResetsAndDisconnectsOnTheCloudSyncTab() {
        // Kept in the field so close shuts the server even when an assertion fails.
        val server = NextcloudStandIn().also { nextcloud = it }
        val settings = koin.get<SettingsRepository>()
        // Here setup connects to the server by entering its url on the cloud sync path instead of
        // choosing local use.
        openSettingsTab("Cloud sync", start = {
            rule.onNodeWithText("Sync with Nextcloud").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput(server.url)
            rule.onNodeWithText("Continue").performClick()
        }) {
            // With a cloud, the phone layout starts with the feed drawer closed.
            rule.onNode(hasContentDescription("Open feed list", substring = true)).performClick()
        }
        // Connecting at setup must already have stored the cloud storage type.
        assertEquals(CloudStorageType.NEXTCLOUD.id, settings.localSettings.value.cloudStorageType)
        // Never can match more than one node. The first is taken to set the metered sync mode,
        // which is read back as effectiveMeteredSyncMode.
        rule.onAllNodesWithText("Never").onFirst().performScrollTo().performClick()
        assertEquals(MeteredSyncMode.NEVER, settings.localSettings.value.effectiveMeteredSyncMode)

        val sync = koin.get<SyncRepository>()
        // Sync Now being enabled is taken as the first sync having run; the next line needs
        // lastSyncedAt set by then as a baseline.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("Sync Now").assertIsEnabled() }.isSuccess }
        val firstSync = sync.lastSyncedAt()!!
        rule.onNodeWithText("Sync Now").performScrollTo().performClick()
        // Each later step waits for lastSyncedAt to move past the previous value, so both the
        // manual sync and the reset must end with a new sync.
        rule.waitUntil(20_000) { sync.lastSyncedAt()!! > firstSync }
        val synced = sync.lastSyncedAt()!!
        // Reset and Disconnect each take two clicks: the icon button found by content description,
        // then the confirmation button found by text.
        rule.onNodeWithContentDescription("Reset sync data").performClick()
        rule.onNodeWithText("Reset").performClick()
        rule.waitUntil(20_000) { sync.lastSyncedAt()!! > synced }
        rule.onNodeWithContentDescription("Disconnect").performClick()
        rule.onNodeWithText("Disconnect").performClick()
        // Disconnecting must both remove the app password on the server and clear the stored cloud
        // storage type.
        rule.waitUntil(10_000) { server.appPasswords.isEmpty() && settings.localSettings.value.cloudStorageType == "" }
        rule.onNodeWithContentDescription("Disconnect").assertDoesNotExist()
    }

    @Test
    fun theNotificationSwitchAsksForThePermissionAndTurnsOff() {
        // Read anew on each call, since the switch changes the value in the repository.
        fun enabled() = koin.get<SettingsRepository>().localSettings.value.notificationEnabled
        openSettingsTab("Notifications")
        rule.onNodeWithText("Notify when new articles arrive").performClick()
        // The click must request POST_NOTIFICATIONS; the shadow records the request so the test
        // can answer it.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        rule.runOnUiThread {
            // Denying the permission must leave notifications off and offer a way to the system
            // notification settings.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        rule.onNodeWithText("Open notification settings").assertExists()
        assertFalse(enabled())

        // With the permission granted, one click must turn notifications on and the next turn them
        // off. waitForIdle lets each change settle before it is read.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Notify when new articles arrive").performClick()
        rule.waitForIdle()
        assertTrue(enabled())
        rule.onNodeWithText("Notify when new articles arrive").performClick()
        rule.waitForIdle()
        assertFalse(enabled())
    }

    @Test
    fun theUpdatesTabFindsANewerReleaseDownloadsItAndHandsItToTheInstaller() {
        val app = rule.activity.application
        val stand = ReleaseStandIn().also { releases = it }
        // Lets the app request package installs, so the update flow can reach the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openSettingsTab("Updates")
        rule.onNodeWithText("Check for updates automatically").performClick()
        // The click on the automatic check switch must leave updateCheckIntervalHours at 0.
        assertEquals(0, koin.get<SettingsRepository>().localSettings.value.updateCheckIntervalHours)
        rule.onNodeWithText("Check for updates").performClick()
        // With nothing published yet, the check reports Up to date.
        waitForText("Up to date")

        // A 70,000-byte payload, published as the asset of release v1.1.0 in AppInfo.updateRepo,
        // is later compared byte for byte with the downloaded file.
        val apk = ByteArray(70_000) { it.toByte() }
        stand.publish(AppInfo.updateRepo, "v1.1.0", "Fixes", mapOf("keryx-1.1.0.apk" to apk))
        rule.onNodeWithText("Check for updates").performClick()
        // The tag's v prefix is dropped in the message and in the file name: tag v1.1.0 shows as
        // version 1.1.0 and is saved as updates/1.1.0.apk.
        waitForText("Version 1.1.0 is now available")
        rule.onNodeWithText("Download the update").performClick()
        // The committed session reports its result to the receiver, which then unregisters.
        rule.waitUntil(10_000) { koin.get<UpdateRepository>().stage.value == null && app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        // Idling the main looper delivers the pending broadcast before broadcasts and receivers
        // are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(apk, File(app.cacheDir, "updates/1.1.0.apk").readBytes())
        val action = "works.merc.keryx.app.UPDATE_INSTALL_RESULT"
        // Exactly one install result broadcast must have been sent, and no receiver for that
        // action may remain registered.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == action })
        assertEquals(0, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) })

        // The background check tells of the release with a notification that opens this tab.
        runBlocking { checkForUpdateAndNotify(koin) }
        // single fails if the center holds no UpdateAvailable item for 1.1.0, or more than one.
        val notification = koin.get<NotificationCenter>().items.value.single { it.text == NotificationText.UpdateAvailable("1.1.0") }
        assertEquals(AppNotificationAction.ShowSettingsTab("updates"), notification.action)
    }
}
