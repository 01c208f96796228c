package works.merc.keryx.app.presentation.home

/** [HomeViewModel.retrimPinnedReadStates] with its default argument, bound as a no-argument action. */
internal fun HomeViewModel.retrimPinnedReadStatesAction(): () -> Unit = { retrimPinnedReadStates() }
