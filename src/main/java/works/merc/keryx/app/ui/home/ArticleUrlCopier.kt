package works.merc.keryx.app.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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

/**
 * Copies article URLs to the clipboard. Copying the article open in the reader bumps [pulse], which
 * the reader's copy button shows as a check; a snackbar confirms the copy where the system shows
 * no confirmation of its own.
 */
class ArticleUrlCopier internal constructor(
    private val clipboard: Clipboard,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState?,
    private val copiedText: String,
    private val selectedId: () -> String?,
) {
    /** Counts the copies of the open article. */
    var pulse by mutableIntStateOf(0)
        private set

    /** Copies [url], the address of article [id]; an unusable URL copies nothing. */
    fun copy(url: String?, id: String?) {
        val usable = url != null && hasUsableUrl(url)
        val plan = ArticleUrlCopyPlan(
            writeClipboard = usable,
            flashCopied = usable && id != null && id == selectedId(),
            confirmInApp = usable && snackbarHostState != null && !platformShowsOwnCopyConfirmation,
        )
        if (plan.writeClipboard && url != null) scope.launch { copyArticleUrl(clipboard, url) }
        if (plan.flashCopied) pulse++
        if (plan.confirmInApp) scope.launch { snackbarHostState?.showSnackbar(copiedText) }
    }
}

/** An [ArticleUrlCopier] confirming through [snackbarHostState]; [selectedId] names the open article. */
@Composable
fun rememberArticleUrlCopier(snackbarHostState: SnackbarHostState?, selectedId: () -> String?): ArticleUrlCopier {
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val copiedText = stringResource(Res.string.article_url_copied)
    val latestSelectedId by rememberUpdatedState(selectedId)
    return remember(clipboard, scope, snackbarHostState, copiedText) {
        ArticleUrlCopier(clipboard, scope, snackbarHostState, copiedText) { latestSelectedId() }
    }
}
