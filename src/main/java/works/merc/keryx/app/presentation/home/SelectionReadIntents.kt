package works.merc.keryx.app.presentation.home

/**
 * The ledger's recorded read state for [id] **if it was recorded after [seq]**, else null. An intent
 * at or before [seq] is treated as already reflected.
 */
private fun Map<String, ReadIntent>.readIntentSince(id: String, seq: Long): Boolean? {
  // Strictly greater: an intent stamped with exactly seq counts as reflected. With seq 5, an
  // intent at 5 gives null and one at 6 gives its value.
  val intent = this[id]?.takeIf { it.seq > seq }
  return intent?.read
}

/**
 * The read-state recorded for [cursor] after [cursorSeq], else null; null as well when there is no
 * [cursor].
 */
fun pendingReadIntent(
  intents: Map<String, ReadIntent>,
  cursor: String?,
  cursorSeq: Long,
): Boolean? = cursor?.let { intents.readIntentSince(it, cursorSeq) }
