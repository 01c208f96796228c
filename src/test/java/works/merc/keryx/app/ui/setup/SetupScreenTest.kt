package works.merc.keryx.app.ui.setup

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.domain.SettingsRepository

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun localOnlyCompletesSetup() {
        var completed = false
        rule.setContent { SetupScreen(onComplete = { completed = true }) }
        rule.onAllNodesWithText("Use locally only")[1].performClick()
        rule.waitUntil(10_000) { completed }
        assertTrue(KoinPlatform.getKoin().get<SettingsRepository>().isSetupComplete())
    }
}
