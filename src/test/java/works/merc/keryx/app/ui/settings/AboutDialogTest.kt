package works.merc.keryx.app.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.core.AppInfo

@RunWith(RobolectricTestRunner::class)
class AboutDialogTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun aboutShowsTheVersionAndCloses() {
        var dismissed = false
        rule.setContent { AboutDialog(onDismiss = { dismissed = true }) }
        rule.onNodeWithText("Keryx ${AppInfo.version}").assertExists()
        rule.onNodeWithText("OK").performClick()
        assertTrue(dismissed)
    }
}
