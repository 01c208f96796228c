/*
 * These functions decide which read and star pins outlive a reconcile. They compare each pin with
 * an earlier snapshot of the pin maps and with the stored `ArticleFlags`. Replacement is judged by
 * instance identity through `pinReplacedSince`, so a pin built after the snapshot is always kept.
 * A pin unchanged since the snapshot is kept only while the stored flags still agree with it.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleFlags
import works.merc.keryx.app.domain.ArticleListRow

/**
 * Read pins that survive a reconcile: a pin replaced since [snapshot] is kept, as is one
 * whose [flags] still match the snapshot's `is_read`. A pin whose flags moved on is dropped,
 * except for the [selectedId] pin, which is kept with the flags' read state.
 */
internal fun reconciledReadPins(
    pinned: Map<String, ArticleListRow>,
    snapshot: Map<String, ArticleListRow>,
    flags: Map<String, ArticleFlags>,
    selectedId: String?,
): Map<String, ArticleListRow> = buildMap {
  for ((id, pin) in pinned) {
    val settled = snapshot[id]
    val current = flags[id]
    // A pin is dropped when it is the snapshot's own instance and the stored read flag differs
    // from the snapshot's `is_read`. Missing flags count as differing whenever a snapshot exists.
    if (!pinReplacedSince(settled, pin) && current?.isRead != settled?.is_read) {
      // The selected article's pin is rebuilt with the stored read value instead of being removed,
      // but only when flags for it exist.
      if (id == selectedId && current != null) {
        put(id, pin.copy(is_read = current.isRead))
      }
      continue
    }
    put(id, pin)
  }
}

/**
 * Star pins that survive a reconcile: a pin replaced since [snapshot] is kept, as is one
 * whose [flags] still carry the pin's `is_starred`.
 */
internal fun reconciledUnstarredPins(
    pinned: Map<String, ArticleListRow>,
    snapshot: Map<String, ArticleListRow>,
    flags: Map<String, ArticleFlags>,
): Map<String, ArticleListRow> = pinned.filterKeys { id ->
  if (pinReplacedSince(snapshot[id], pinned.getValue(id))) return@filterKeys true
  val current = flags[id]
  // A pin without stored flags is dropped.
  current != null && current.isStarred == pinned.getValue(id).is_starred
}

/**
 * Reverts the pins of [ids] through [revert] with their [flags]; a pin of [ids] without
 * flags is dropped. Returns the map itself when no key is in [ids].
 */
internal fun Map<String, ArticleListRow>.revertedPins(
    ids: Set<String>,
    flags: Map<String, ArticleFlags>,
    revert: (ArticleListRow, ArticleFlags) -> ArticleListRow,
): Map<String, ArticleListRow> {
  if (keys.none { it in ids }) return this
  return buildMap {
    for ((id, pin) in this@revertedPins) {
      if (id in ids) {
        // `continue` skips the `put`, so the pin is removed from the result.
        val current = flags[id] ?: continue
        put(id, revert(pin, current))
      } else {
        put(id, pin)
      }
    }
  }
}

/** Drops the pins that are the very same instances held under the same key in [set]. */
internal fun Map<String, ArticleListRow>.withoutPinsOf(
  set: Map<String, ArticleListRow>,
): Map<String, ArticleListRow> {
  if (set.isEmpty()) return this
  // The comparison is by identity, so a pin replaced under the same key since `set` was taken is
  // kept.
  return filter { (id, pin) -> set[id] !== pin }
}

/**
 * The selection pin after a trim: [now] when present; otherwise nothing if a [prior] pin
 * existed, else [candidate].
 */
internal fun <T : Any> retrimmedSelectionPin(prior: T?, now: T?, candidate: T): T? =
  now ?: if (prior != null) null else candidate

/**
 * Whether a pin was replaced since [snapshot]: true when there is no snapshot or [current]
 * is not the same instance (identity, not content).
 */
internal fun <T : Any> pinReplacedSince(snapshot: T?, current: T): Boolean = snapshot == null || current !== snapshot
