/*
 * The app's Material3 theme: a light or dark colour scheme picked from the theme setting, and the
 * default typography scaled by the font-size setting.
 */
package works.merc.keryx.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import works.merc.keryx.app.core.ThemeMode

/**
 * Applies the theme to [content]. [ThemeMode.SYSTEM] follows the OS dark mode; [fontSizeScale]
 * multiplies every text style's size and line height (1 keeps Material's defaults).
 */
@Composable
fun KeryxTheme(
    themeMode: ThemeMode,
    fontSizeScale: Float,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val typography = remember(fontSizeScale) { Typography().scaled(fontSizeScale) }
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme() else lightColorScheme(),
        typography = typography,
        content = content,
    )
}

/** A faint line between panes, lighter than a regular divider. */
val ColorScheme.subtleDivider: Color
    get() = outlineVariant.copy(alpha = 0.40f)

private fun Typography.scaled(scale: Float): Typography {
    fun TextStyle.scaled() = copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)
    return Typography(
        displayLarge = displayLarge.scaled(), displayMedium = displayMedium.scaled(), displaySmall = displaySmall.scaled(),
        headlineLarge = headlineLarge.scaled(), headlineMedium = headlineMedium.scaled(), headlineSmall = headlineSmall.scaled(),
        titleLarge = titleLarge.scaled(), titleMedium = titleMedium.scaled(), titleSmall = titleSmall.scaled(),
        bodyLarge = bodyLarge.scaled(), bodyMedium = bodyMedium.scaled(), bodySmall = bodySmall.scaled(),
        labelLarge = labelLarge.scaled(), labelMedium = labelMedium.scaled(), labelSmall = labelSmall.scaled(),
    )
}
