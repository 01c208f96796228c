/*
 * Drives the main activity from first start to the About dialog and back. The test skips setup by
 * choosing local use, opens the overflow menu and picks About. It then checks the version line
 * built from AppInfo.version and closes the dialog with OK, after which that line must be gone.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.MainActivity
import works.merc.keryx.app.core.AppInfo

@RunWith(RobolectricTestRunner::class)
class AboutDialogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aboutFromTheMenuShowsTheVersionAndCloses() {
        rule.onNode(hasText("Use locally only") and hasClickAction()).performClick()
        // The overflow menu button may not be composed yet right after the setup choice, so the
        // test polls up to ten seconds for it before clicking.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("About Keryx").performClick()
        rule.onNodeWithText("Keryx ${AppInfo.version}").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Keryx ${AppInfo.version}").assertDoesNotExist()
    }
}
