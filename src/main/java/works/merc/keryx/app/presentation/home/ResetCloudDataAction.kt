/*
 * Suspends while the view model's sync repository resets cloud data.
 */
package works.merc.keryx.app.presentation.home

internal class ResetCloudDataAction(private val viewModel: HomeViewModel) {
  suspend fun run() = viewModel.syncRepository.resetCloudData()
}
