package works.merc.keryx.app.presentation.home

/** Callback handed to the refresh controller; re-trims pinned read states with default arguments. */
private fun HomeViewModel.refreshControllerCallback(): () -> Unit = this::retrimPinnedReadStates
