/*
 * Wraps loadIdRemapFromDb as a suspending no-argument function; each invocation makes exactly one
 * call on the view model.
 */
package works.merc.keryx.app.presentation.home

/**
 * Bound reference to [HomeViewModel.loadIdRemapFromDb], used by the
 * deleted-feed fallback.
 */
internal class FeedFallbackIdRemapLoader(private val viewModel: HomeViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.loadIdRemapFromDb()
    }
}
