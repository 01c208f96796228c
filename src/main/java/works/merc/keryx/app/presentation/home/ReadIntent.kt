package works.merc.keryx.app.presentation.home

/** A read-state intent: [read] is the value set, [seq] its sequence number. */
data class ReadIntent(val seq: Long, val read: Boolean)
