@file:JvmName("ArticleSharerKt")

package works.merc.keryx.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.platformSupportsShare
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_share_chooser_title

/**
 * Returns an [ArticleSharer] remembered for the current chooser title, or `null` when
 * [supported] is `false`.
 */
@Composable
fun rememberArticleSharer(
    supported: Boolean = platformSupportsShare,
): ArticleSharer? =
    if (!supported) {
        null
    } else {
        val chooserTitle = stringResource(Res.string.article_share_chooser_title)
        // Keyed on the resolved title, so a changed string yields a new sharer rather than one
        // holding the stale title.
        remember(chooserTitle) { ArticleSharer(chooserTitle) }
    }
