/*
 * Pins are maps from article id to a row whose `is_read` or `is_starred` overrides the value the
 * same article has in a paged list or in search results. A pin row can also stand in for an
 * article missing from the page. The two resolve functions first overlay the pins onto the rows,
 * then inject missing pinned rows for the list only, and then apply the unread or starred-only
 * filter. `withMovedKeys` carries pins over when an article's key changes, and `readPins` /
 * `unreadPins` split the pins by their `is_read` value.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleSearchResult

/**
 * Re-keys pins whose key appears in [moved] to the mapped key, passing each moved row
 * through [move]. Pins whose key is not moved pass through untouched; the map itself is
 * returned when no key is moved.
 */
internal fun Map<String, ArticleListRow>.withMovedKeys(
    moved: Map<String, String>,
    move: (ArticleListRow) -> ArticleListRow,
): Map<String, ArticleListRow> {
  // Returning the receiver itself means no copy is made, and an identity check by the caller sees
  // an unchanged map.
  if (keys.none { it in moved }) return this
  val rekeyed = LinkedHashMap<String, ArticleListRow>(size)
  for ((key, pin) in this) {
    // Unmoved pins are written first so that they win over a moved pin that lands on the same key.
    // For pins {a, b} with moved {a→b}, `b` keeps its own pin and `a`'s pin is dropped.
    if (key !in moved) rekeyed[key] = pin
  }
  for ((key, pin) in this) {
    val id = moved[key] ?: continue
    // A pre-existing pin at the target is kept rather than overwritten.
    if (id !in rekeyed) rekeyed[id] = move(pin)
  }
  // Iteration order is unmoved pins in their original order, followed by moved pins under their
  // new keys.
  return rekeyed
}

/** Pins whose row is unread. */
internal fun Map<String, ArticleListRow>.unreadPins(): Map<String, ArticleListRow> =
  filterValues { it.is_read == 0L }

/** Pins whose row is read. */
internal fun Map<String, ArticleListRow>.readPins(): Map<String, ArticleListRow> =
  filterValues { it.is_read == 1L }

/**
 * Overlays [pinnedReadStates] (read pins, keyed by id) and [pinnedUnstarred] (star pins)
 * onto the paged [list], then filters and orders it:
 * - rows of [list] matched by a pin take the pin's `is_read` / `is_starred`;
 * - read pins and star pins missing from [list] are injected, taking `is_starred` from a
 *   star pin on the same id;
 * - when anything is injected the list is re-sorted by (published_at DESC, created_at DESC,
 *   id DESC), rows without `published_at` sorting to the end;
 * - [unread] keeps unread rows and rows with a read pin; otherwise [starredOnly] keeps
 *   starred rows and rows with a star pin;
 * - the result is reversed unless [newest].
 */
internal fun resolvePinnedArticles(
    list: List<ArticleListRow>,
    unread: Boolean,
    newest: Boolean,
    pinnedReadStates: Map<String, ArticleListRow>,
    pinnedUnstarred: Map<String, ArticleListRow>,
    starredOnly: Boolean = false,
): List<ArticleListRow> {
  var rows = list
  // With no pins at all, `rows` stays the caller's own list unless a filter or the reversal
  // replaces it.
  val injected: List<ArticleListRow> = if (pinnedReadStates.isEmpty() && pinnedUnstarred.isEmpty()) {
    emptyList()
  } else {
    val present = HashSet<String>()
    var overlaid: MutableList<ArticleListRow>? = null
    list.forEachIndexed { index, row ->
      val readPin = pinnedReadStates[row.id]
      val starPin = pinnedUnstarred[row.id]
      if (readPin != null || starPin != null) {
        present += row.id
        // `pinnedReadStates` may hold unread pins as well, and those still override `is_read`
        // here. Only the injection step below is limited to read pins.
        val read = readPin?.is_read ?: row.is_read
        val starred = starPin?.is_starred ?: row.is_starred
        if (read != row.is_read || starred != row.is_starred) {
          // Copy the list only once the first row actually changes.
          val target = overlaid ?: list.toMutableList().also { overlaid = it }
          target[index] = row.copy(is_read = read, is_starred = starred)
        }
      }
    }
    // Injection covers read pins with `is_read == 1` and every star pin whose id is not already on
    // the page. An unread pin that is missing from the page is not added.
    overlaid?.let { rows = it }
    (pinnedReadStates.readPins().keys + pinnedUnstarred.keys - present).map { id ->
      val base = pinnedReadStates[id] ?: pinnedUnstarred.getValue(id)
      // For an id in both maps, the read pin is the base and its `is_starred` is replaced by the
      // star pin's value.
      pinnedUnstarred[id]?.let { base.copy(is_starred = it.is_starred) } ?: base
    }
  }
  if (injected.isNotEmpty()) {
    // A null `published_at` counts as 0, so it sorts after every dated row. Among rows with equal
    // dates, the later `created_at` comes first, and ties after that fall to the larger id.
    rows = (rows + injected).sortedWith(
      compareByDescending<ArticleListRow> { it.published_at ?: 0L }
        .thenByDescending { it.created_at }
        .thenByDescending { it.id },
    )
  }
  if (unread) {
    // A row with a read pin survives the unread filter even after it has been marked read. The
    // unread filter takes precedence, so `starredOnly` is ignored when `unread` is set.
    rows = rows.filter { it.is_read == 0L || it.id in pinnedReadStates }
  } else if (starredOnly) {
    rows = rows.filter { it.is_starred == 1L || it.id in pinnedUnstarred }
  }
  // `asReversed` gives a reversed view of `rows` rather than a sorted copy.
  return if (newest) rows else rows.asReversed()
}

/**
 * Overlays [pinnedReadStates] and [pinnedUnstarred] onto the articles of the search
 * results [raw], then applies the [unread] / [starredOnly] filters the same way as
 * [resolvePinnedArticles]. Nothing is injected or re-sorted.
 */
internal fun resolvePinnedSearchResults(
    raw: List<ArticleSearchResult>,
    unread: Boolean,
    pinnedReadStates: Map<String, ArticleListRow>,
    pinnedUnstarred: Map<String, ArticleListRow>,
    starredOnly: Boolean = false,
): List<ArticleSearchResult> {
  val results = raw.map { result ->
    val readPin = pinnedReadStates[result.article.id]
    val starPin = pinnedUnstarred[result.article.id]
    // An unpinned result is passed through as the same instance.
    if (readPin == null && starPin == null) {
      result
    } else {
      result.copy(
        article = result.article.copy(
          is_read = (readPin ?: result.article).is_read,
          is_starred = starPin?.is_starred ?: result.article.is_starred,
        ),
      )
    }
  }
  if (unread) {
    return results.filter { it.article.is_read == 0L || it.article.id in pinnedReadStates }
  }
  if (starredOnly) {
    return results.filter { it.article.is_starred == 1L || it.article.id in pinnedUnstarred }
  }
  return results
}
