package works.merc.keryx.app.ui.settings

import android.content.ContentProvider
import android.content.pm.ProviderInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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
        (Class.forName("org.jetbrains.compose.resources.AndroidContextProvider").getDeclaredConstructor().newInstance() as ContentProvider)
            .attachInfo(ApplicationProvider.getApplicationContext(), ProviderInfo())
        var dismissed = false
        rule.setContent { AboutDialog(onDismiss = { dismissed = true }) }
        rule.onNodeWithText("Keryx ${AppInfo.version}").assertExists()
        rule.onNodeWithText("OK").performClick()
        assertTrue(dismissed)
    }
}
