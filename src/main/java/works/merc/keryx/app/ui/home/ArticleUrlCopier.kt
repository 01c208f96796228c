/*
 * Copies an article's URL to the clipboard and confirms it: the reader's copy button flashes when
 * the copied article is the open one, and a snackbar confirms where the system shows nothing.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.platformShowsOwnCopyConfirmation
import works.merc.keryx.app.presentation.home.ArticleUrlCopyPlan
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_url_copied

/** Copies article URLs; [pulse] grows by one for each copy of the article [selectedArticleId] names. */
@Stable
class ArticleUrlCopier(
    private val scope: CoroutineScope,
    private val clipboard: Clipboard,
    private val snackbarHostState: SnackbarHostState?,
    private val copiedMessage: () -> String,
    private val selectedArticleId: () -> String?,
) {
    var pulse by mutableIntStateOf(0)
        private set

    fun copy(url: String, articleId: String) {
        val plan = ArticleUrlCopyPlan(
            writeClipboard = hasUsableUrl(url),
            flashCopied = hasUsableUrl(url) && articleId == selectedArticleId(),
            confirmInApp = hasUsableUrl(url) && !platformShowsOwnCopyConfirmation && snackbarHostState != null,
        )
        if (!plan.writeClipboard) return
        scope.launch {
            copyArticleUrl(clipboard, url)
            if (plan.flashCopied) pulse++
            if (plan.confirmInApp) snackbarHostState?.showSnackbar(copiedMessage())
        }
    }
}

/** An [ArticleUrlCopier] for this composition; [selectedArticleId] is read when a copy runs. */
@Composable
fun rememberArticleUrlCopier(
    snackbarHostState: SnackbarHostState?,
    selectedArticleId: () -> String?,
): ArticleUrlCopier {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val message by rememberUpdatedState(stringResource(Res.string.article_url_copied))
    val selected by rememberUpdatedState(selectedArticleId)
    return remember(scope, clipboard, snackbarHostState) {
        ArticleUrlCopier(scope, clipboard, snackbarHostState, { message }, { selected() })
    }
}
