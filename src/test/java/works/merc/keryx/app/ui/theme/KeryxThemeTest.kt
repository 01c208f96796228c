/*
 * Composes KeryxTheme with a mode held in Compose state and a text scale of 1.5, recording the
 * background luminance and body font size from inside the theme. The dark mode must give a
 * background below half luminance and bodyLarge at 1.5 times the default size. Switching the state
 * to LIGHT recomposes the content, so the recorded luminance must rise above half.
 */
package works.merc.keryx.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.core.ThemeMode

@RunWith(RobolectricTestRunner::class)
class KeryxThemeTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun followsTheThemeSettingAndScalesText() {
        var mode by mutableStateOf(ThemeMode.DARK)
        var background = 0f
        var bodySize = 0f
        rule.setContent {
            KeryxTheme(themeMode = mode, fontSizeScale = 1.5f) {
                background = MaterialTheme.colorScheme.background.luminance()
                bodySize = MaterialTheme.typography.bodyLarge.fontSize.value
            }
        }
        rule.waitForIdle()
        assertTrue(background < 0.5f)
        assertEquals(Typography().bodyLarge.fontSize.value * 1.5f, bodySize, 0.01f)

        mode = ThemeMode.LIGHT
        rule.waitForIdle()
        assertTrue(background > 0.5f)
    }
}
