/*
 * Caches article reader rows by id, loaded on demand through an injected suspend loader. request
 * claims the id in the in-flight set, launches the load on scope using dispatcher, then merges a
 * visible result into rows through trimmedToCacheLimit. clear bumps a generation counter so loads
 * started before it neither commit rows nor release claims.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.isVisible
import works.merc.keryx.app.domain.ArticleReaderRow
import works.merc.keryx.app.domain.toReaderRow

/**
 * A bounded cache of article reader rows, filled on demand per article id.
 *
 * [request] is an idempotent hint: it never blocks, dedups in-flight loads and is a
 * no-op once the row is cached. Eviction is size-only (`trimmedToCacheLimit`).
 * [load] runs on [dispatcher]; the loads are launched in [scope].
 */
class ArticleContentCache(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val limit: Int = 8,
    private val load: suspend (String) -> Articles?,
) {
    // The cached rows, read by the caller.
    private val _rows = MutableStateFlow<Map<String, ArticleReaderRow>>(emptyMap())
    val rows: StateFlow<Map<String, ArticleReaderRow>> = _rows.asStateFlow()

    // Ids whose load is currently in flight, so a repeated request doesn't load twice.
    // The entry is released when the load finishes, whether or not a row lands.
    private val _requested = MutableStateFlow<Set<String>>(emptySet())

    // Bumped on every clear(). A load captures the value at launch and only commits its
    // row (and releases its in-flight entry) if no clear() ran since.
    private val generation = MutableStateFlow(0)

    /**
     * Requests the row for [id]. Does nothing if the row is cached or already loading.
     * A loaded article lands in [rows] only if it is visible and no [clear] ran since
     * the request.
     */
    fun request(id: String) {
        if (id in _rows.value) return
        // Captured before claiming, so a clear() that runs after this point makes the load stale.
        val startedGeneration = generation.value
        var claimed = false
        _requested.update { requested ->
            if (id in requested) {
                requested
            } else {
                claimed = true
                requested + id
            }
        }
        // Only the request that added the id launches a load; repeats while it is in flight return
        // here.
        if (!claimed) return
        scope.launch {
            val full = try {
                // If load throws, the finally block still releases the claim and the exception
                // ends the coroutine without touching rows.
                withContext(dispatcher) { load(id) }
            } finally {
                // A clear() since launch already emptied the set; releasing here could
                // strip a newer request's claim.
                if (generation.value == startedGeneration) _requested.update { it - id }
            }
            if (generation.value != startedGeneration) return@launch
            // Null or invisible results are not cached; the claim is already released, so a later
            // request loads again.
            if (full != null && full.isVisible()) {
                // Map plus keeps insertion order, so with limit 8 a ninth row evicts the first one
                // inserted.
                _rows.update { previous -> trimmedToCacheLimit(previous + (id to full.toReaderRow()), limit) }
            }
        }
    }

    /**
     * Drops every cached row and the in-flight set. Bumping the generation invalidates
     * every load still in flight, so none of them commits a row afterwards.
     */
    fun clear() {
        // Bumped first, so a load finishing mid-clear already sees itself as stale.
        generation.update { it + 1 }
        _requested.value = emptySet()
        _rows.value = emptyMap()
    }
}
