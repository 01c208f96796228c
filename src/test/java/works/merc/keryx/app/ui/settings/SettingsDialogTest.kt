/*
 * Composes the Settings dialog on its own, with dependencies taken from the Koin graph the
 * application started. It walks each tab and checks one control on it. It then verifies that the
 * text-size choice made on General reaches a freshly created LocalSettingsStore.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.presentation.settings.PreferencesController

/** The Settings dialog over the app's Koin graph (started by KeryxApplication). */
@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsEachTabAndKeepsTheTextSize() {
        val preferences = KoinPlatform.getKoin().get<PreferencesController>()
        rule.setContent { SettingsDialog(onDismiss = {}, permissionPrompt = rememberNotificationPermissionPrompt(preferences::setNotificationEnabled)) }
        rule.onNodeWithText("General").performClick()
        // Large can match more than one node, so the first match is the one clicked.
        rule.onAllNodesWithText("Large").onFirst().performClick()
        rule.onNodeWithText("Notifications").performClick()
        rule.onNodeWithText("Notify when new articles arrive").assertExists()
        rule.onNodeWithText("Cloud sync").performClick()
        rule.onNodeWithText("Sync Now").assertExists()
        rule.onNodeWithText("Data").performClick()
        rule.onNodeWithText("Export OPML").assertExists()

        // The chosen scale may still be pending in the repository; flush writes it, so the new
        // LocalSettingsStore reads 1.15, the value expected for Large.
        runBlocking { KoinPlatform.getKoin().get<SettingsRepository>().flush() }
        assertEquals(1.15, LocalSettingsStore().load().fontSizeScale, 0.0)
    }
}
