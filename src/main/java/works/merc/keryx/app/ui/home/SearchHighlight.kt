/*
 * Builds the span style used to highlight search matches and turns text carrying inline start and
 * end marks into a styled AnnotatedString. searchHighlightSpanStyle picks between a style built
 * from theme colors and the fixed amber style, and its result can be passed as the highlight
 * argument of markedToAnnotatedString.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

/** Highlight for matched portions: bold dark brown on amber. */
val SearchHighlightSpanStyle = SpanStyle(
    color = Color(0xFF3E2723),
    fontWeight = FontWeight.Bold,
    background = Color(0xFFFFE082),
)

/** M3-token highlight for touch-primary platforms. Foreground and
 *  background are the `tertiaryContainer`/`onTertiaryContainer` pair.
 *  Otherwise the static [SearchHighlightSpanStyle] is returned. */
fun searchHighlightSpanStyle(isTouchPrimary: Boolean, colorScheme: ColorScheme): SpanStyle =
    if (isTouchPrimary) {
        // Built fresh from the passed colorScheme on each call, so the colors follow whichever
        // scheme the caller supplies.
        SpanStyle(
            color = colorScheme.onTertiaryContainer,
            fontWeight = FontWeight.Bold,
            background = colorScheme.tertiaryContainer,
        )
    } else {
        SearchHighlightSpanStyle
    }

/** Convert a marked string into an [AnnotatedString], applying [highlight] to the
 *  spans between a `\u0002` start mark and a `\u0003` end mark. The marks
 *  themselves are dropped. [highlight] defaults to [SearchHighlightSpanStyle]. */
fun markedToAnnotatedString(marked: String, highlight: SpanStyle = SearchHighlightSpanStyle): AnnotatedString {
    val builder = AnnotatedString.Builder()
    // Tracks whether a style is pushed, so a repeated start mark adds no second style and an end
    // mark without a start pops nothing.
    var inHighlight = false
    for (ch in marked) {
        when (ch) {
            '\u0002' -> if (!inHighlight) {
                builder.pushStyle(highlight)
                inHighlight = true
            }
            '\u0003' -> if (inHighlight) {
                builder.pop()
                inHighlight = false
            }
            else -> builder.append(ch)
        }
    }
    return builder.toAnnotatedString()
}
