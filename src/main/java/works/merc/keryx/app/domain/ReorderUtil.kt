/*
 * Computes a drag-and-drop reorder as a pure list transformation, with no shared state.
 */
package works.merc.keryx.app.domain

/**
 * Compute the new list order after dragging [draggedId] onto [targetId].
 *
 * Removes [draggedId] from [currentOrder], then inserts it at the position
 * currently held by [targetId]. When the dragged equals the target, returns the
 * input unchanged; when [targetId] is null or absent, the dragged id goes to the end.
 */
fun reorderIds(
    currentOrder: List<String>,
    draggedId: String,
    targetId: String?,
): List<String> {
    // Returning early also hands back the original list instance.
    if (draggedId == targetId) return currentOrder
    // Every copy of draggedId is removed, so a duplicated id collapses to one entry.
    val without = currentOrder.filterNot { it == draggedId }
    // The index is taken after removal. Dragging a onto c in [a, b, c] finds c at index 1 in [b,
    // c], giving [b, a, c].
    val targetIdx = targetId?.let(without::indexOf)?.takeIf { it >= 0 } ?: without.size
    // An id absent from currentOrder is still inserted, so the result can be one longer than the
    // input.
    return without.toMutableList().apply { add(targetIdx, draggedId) }
}
