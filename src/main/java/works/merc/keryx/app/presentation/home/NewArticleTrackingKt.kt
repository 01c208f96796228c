/*
 * Keeps track of which article ids the list has already shown and which newly inserted ones are
 * still unseen. Every function is a pure transform that returns a copy, or `this` when nothing
 * changes. Until knownIds holds something, the first list only seeds it, so nothing counts as new
 * on the first load. withList adds arrivals, withRemapped and remappedBy follow id rewrites, and
 * withAcknowledged, withVisible and allSeen shrink unseenIds. freshSideUnseenCount turns unseenIds
 * into a count of rows beyond the viewport's fresh edge.
 */
@file:JvmName("NewArticleTrackingKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

internal fun NewArticleTracking.candidatesIn(ids: Set<String>): Set<String> {
    // With no baseline yet every id would look new, so nothing is reported as a candidate.
    if (knownIds.isNullOrEmpty()) {
        return emptySet()
    }
    // For example, known {a, b} and ids {a, b, c} give {c}.
    return ids - knownIds
}

/**
 * Merges [ids] into the known set. New ids that are also in [inserted] join [unseenIds], which is
 * then pruned to [ids]. With nothing known yet, [ids] becomes the known set.
 */
internal fun NewArticleTracking.withList(
    ids: Set<String>,
    inserted: Set<String>,
): NewArticleTracking {
    if (knownIds.isNullOrEmpty()) {
        return copy(knownIds = ids)
    }
    val candidates = ids - knownIds
    if (candidates.isEmpty()) {
        // With no new ids, unseenIds is only pruned to the ids still listed, and the same set is
        // kept when none of them dropped out.
        return copy(unseenIds = if (ids.containsAll(unseenIds)) unseenIds else unseenIds intersect ids)
    }
    // Only new ids that were also reported as inserted become unseen: known {a}, ids {a, b, c} and
    // inserted {c} give fresh {c} and known {a, b, c}.
    val fresh = if (inserted.isEmpty()) emptySet() else candidates intersect inserted
    return copy(knownIds = knownIds + ids, unseenIds = (unseenIds + fresh) intersect ids)
}

/**
 * Re-keys [rekeys] (old id to new id) across both sets. Returns `this` unchanged when nothing
 * carries over.
 */
internal fun NewArticleTracking.withRemapped(rekeys: Map<String, String>): NewArticleTracking {
    if (knownIds.isNullOrEmpty() || rekeys.isEmpty()) {
        return this
    }
    // Only old ids that are already known carry over. Their new ids are added, and the old ids
    // stay in both sets.
    val oldIds = rekeys.filterKeys { it in knownIds }
    if (oldIds.isEmpty()) {
        return this
    }
    // An unseen old id makes its new id unseen too, so {x→y} with x unseen adds y.
    val unseenOldIds = oldIds.filterKeys { it in unseenIds }.values
    return copy(knownIds = knownIds + oldIds.values, unseenIds = unseenIds + unseenOldIds)
}

/**
 * Maps the range's ends through [moved]. Returns `this` unchanged when neither id was rewritten.
 */
internal fun VisibleRange.remappedBy(moved: Map<String, String>): VisibleRange {
    // An end with no entry in moved keeps its own id.
    val mappedFirst = moved[firstId] ?: firstId
    val mappedLast = moved[lastId] ?: lastId
    return if (mappedFirst == firstId && mappedLast == lastId) {
        this
    } else {
        VisibleRange(firstId = mappedFirst, lastId = mappedLast)
    }
}

/**
 * Marks [ids] as known and no longer unseen. Ids absent from [unseenIds] are ignored.
 */
internal fun NewArticleTracking.withAcknowledged(ids: Set<String>): NewArticleTracking {
    // Before a baseline exists nothing is tracked, so acknowledging does not seed knownIds.
    if (knownIds.isNullOrEmpty() || ids.isEmpty()) {
        return this
    }
    return copy(knownIds = knownIds + ids, unseenIds = unseenIds - ids)
}

/** Drops the visible [ids] from [unseenIds]. */
internal fun NewArticleTracking.withVisible(ids: Set<String>): NewArticleTracking {
    if (unseenIds.isEmpty()) {
        return this
    }
    return copy(unseenIds = unseenIds - ids)
}

/** Clears [unseenIds]. */
internal fun NewArticleTracking.allSeen(): NewArticleTracking {
    if (unseenIds.isEmpty()) {
        return this
    }
    return copy(unseenIds = emptySet())
}

/**
 * Counts [unseenIds] entries in [display] on the fresh-content side of [viewport]. Without a
 * viewport, or when its edge row is not in [display], the whole list is counted.
 */
internal fun freshSideUnseenCount(
    display: List<ArticleListRow>,
    unseenIds: Set<String>,
    viewport: VisibleRange?,
    newestFirst: Boolean,
): Int {
    if (unseenIds.isEmpty()) {
        return 0
    }
    // split is the index of the visible edge nearest fresh content: the first visible row when the
    // newest is first, otherwise the last. It is -1 when there is no viewport or the row is
    // absent.
    val split: Int =
        viewport?.let { range ->
            if (newestFirst) {
                display.indexOfFirst { it.id == range.firstId }
            } else {
                display.indexOfFirst { it.id == range.lastId }
            }
        } ?: -1
    val freshSide: List<ArticleListRow> =
        if (split < 0) {
            display
        } else if (newestFirst) {
            // With split 3, rows 0 to 2 are counted and the edge row itself is not.
            display.subList(0, split)
        } else {
            // Counts only the rows after the last visible row.
            display.subList(split + 1, display.size)
        }
    return freshSide.count { it.id in unseenIds }
}
