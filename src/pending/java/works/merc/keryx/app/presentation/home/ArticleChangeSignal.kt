package works.merc.keryx.app.presentation.home

/** Counts article changes: every emitted change bumps the counter by one. */
private fun articleChangeSignal(count: Int, change: Long): Int = count + 1
