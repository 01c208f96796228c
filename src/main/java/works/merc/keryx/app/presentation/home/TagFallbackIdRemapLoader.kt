/*
 * Wraps loadIdRemapFromDb as a suspending no-argument function for tags; each invocation makes
 * exactly one view model call.
 */
package works.merc.keryx.app.presentation.home

/**
 * Bound reference to [HomeViewModel.loadIdRemapFromDb], used by the
 * deleted-tag fallback.
 */
internal class TagFallbackIdRemapLoader(private val viewModel: HomeViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.loadIdRemapFromDb()
    }
}
