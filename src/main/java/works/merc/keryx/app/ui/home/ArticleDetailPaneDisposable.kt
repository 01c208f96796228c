/*
 * Compose disposal handle: when the owning DisposableEffect is disposed, it calls
 * HomeViewModel.clearArticleContents.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import works.merc.keryx.app.presentation.home.HomeViewModel

class ArticleDetailPaneDisposable(
    private val vm: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() = vm.clearArticleContents()
}
