/*
 * Adapts fallBackOnceHidden to a two-argument function type, forwarding the deleted target and the
 * onHidden callback unchanged to the view model.
 */
package works.merc.keryx.app.presentation.home

/**
 * Bound reference to [HomeViewModel.fallBackOnceHidden], handed to the feed
 * list actions.
 */
internal class FeedListFallbackAction(private val viewModel: HomeViewModel) : (DeletedTarget, () -> Unit) -> Unit {
    override fun invoke(target: DeletedTarget, onHidden: () -> Unit) {
        viewModel.fallBackOnceHidden(target, onHidden)
    }
}
