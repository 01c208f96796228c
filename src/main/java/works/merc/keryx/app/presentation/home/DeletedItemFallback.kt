/*
 * Watches ids a widget depends on and runs each id's fallback once it is judged gone from the
 * shown list, or stops watching once a liveness check says it still exists. Callers register
 * through fallBackOnceHidden, the init collector passes every new shown list to onShown, and
 * remapPending re-keys ids. Each check or catch-up runs in a coroutine on scope, and then the
 * entry may be removed or sent on to another decision. The pending list is shared by these paths.
 * A per-entry generation counter lets only the newest launched job act on an entry.
 */
package works.merc.keryx.app.presentation.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import works.merc.keryx.app.core.Log

/**
 * Guards a widget that shows one specific item against silently vanishing when
 * that item is deleted: once the item stops being listed in [shown], its
 * fallback runs.
 *
 * "Absent from the shown list" is not automatically "deleted": while the item is
 * still shown (matched through [currentRemap]), [isLive] is asked whether it
 * survives, and a live item stops being watched. When it is absent, [catchUp]
 * (if given) runs first and the fallback fires only if a fresh look at [shown]
 * still omits it.
 *
 * ## Lifecycle
 *
 * Construction starts a background collector on [scope] that watches [shown]
 * for the whole lifetime of this object. [fallBackOnceHidden] stays synchronous:
 * it inspects the shown list's current value immediately. [isLive] and
 * [catchUp] run on [checkDispatcher].
 */
class DeletedItemFallback<T>(
    private val scope: CoroutineScope,
    private val shown: StateFlow<List<T>>,
    private val checkDispatcher: CoroutineDispatcher,
 /**
  * Whether the item with the given id still exists. A failing check counts as
  * not live. No default: every consumer states its own.
  */
    private val isLive: suspend (String) -> Boolean,
 /**
  * Returns the current id remap used to match ids against [shown]; identity by
  * default.
  */
    private val currentRemap: () -> (String) -> String = { { id -> id } },
 /** Runs before an absence is treated as final; without it, absence falls back at once. */
    private val catchUp: (suspend () -> Unit)? = null,
    private val idOf: (T) -> String,
) {
    // An entry leaves only when found live or just before its fallback runs, so each registered
    // fallback runs at most once.
    private val pending = ArrayList<Pending>()

    /**
     * Re-keys pending ids through [remap]. An item whose new id is still shown
     * (directly or through [remap]) gets a fresh liveness check; otherwise its
     * absence is decided again.
     */
    fun remapPending(remap: (String) -> String) {
        if (pending.isEmpty()) return
        val current = shown.value
        pending.toList().forEach { item ->
            val previous = item.id
            val remapped = remap(previous)
            // An unchanged id keeps whatever check is already in flight.
            if (remapped == previous) return@forEach
            item.id = remapped
            // Matches with the passed remap, not currentRemap: if remap sends "a" to "b" and "a"
            // is shown, a pending "a" becomes "b" and still counts as shown.
            if (current.any { idOf(it) != remapped && remap(idOf(it)) == remapped } ||
                current.any { idOf(it) == remapped }
            ) {
                // Recording the list lets a later onShown with this same list instance skip the
                // entry.
                item.reference = current
                checkLiveness(item)
            } else {
                item.reference = current
                decideAbsence(item, current)
            }
        }
    }

    init {
        // StateFlow emits its current value first and never re-emits an equal list, so onShown
        // sees only distinct lists.
        scope.launch {
            shown.collect { current -> onShown(current) }
        }
    }

    /**
     * Registers interest in [id]. If [id] is already shown, its liveness is
     * checked and a live item stops being watched. If not, [fallback] runs at
     * once when there is no [catchUp]; otherwise it runs only after the catch-up
     * when a fresh look at [shown] still omits [id].
     */
    fun fallBackOnceHidden(id: String, fallback: () -> Unit) {
        val current = shown.value
        val item = Pending(
            id = id,
            fallback = fallback,
            reference = current,
        )
        if (!shows(current, id)) {
            if (catchUp == null) {
                // Without a catch-up the fallback fires synchronously and the entry is never
                // stored.
                fallback()
            } else {
                pending += item
                decideAbsence(item, current)
            }
            return
        }
        pending += item
        checkLiveness(item)
    }

    private fun shows(list: List<T>, id: String): Boolean {
        // Both sides go through the remap: if "x1" and "x2" both remap to "x", asking for "x1"
        // matches a listed "x2".
        val remap = currentRemap()
        val canonical = remap(id)
        return list.any { remap(idOf(it)) == canonical }
    }

    private fun checkLiveness(item: Pending) {
        // Bumping the generation makes any earlier in-flight check or catch-up for this entry
        // ignore its result.
        item.checkGeneration += 1
        val generation = item.checkGeneration
        scope.launch {
            // Cancellation propagates; any other failure is logged and counts as not live.
            val checked: Result<Boolean> = try {
                Result.success(withContext(checkDispatcher) { isLive(item.id) })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            val live = checked
                .onFailure { error ->
                    Log.warn(
                        TAG,
                        "Checking whether a deleted feed-list item is live failed",
                        error,
                    )
                }
                .getOrDefault(false)
            // A not-live result leaves the entry pending, so only a later list or remap can decide
            // it.
            if (pending.contains(item) && generation == item.checkGeneration && live) {
                pending.remove(item)
            }
        }
    }

    /** Runs once per real generation of [shown]; an unchanged cached list cannot re-decide. */
    internal fun onShown(current: List<T>) {
        if (pending.isEmpty()) return

        // Filtering copies the list, so decideAbsence may remove entries while this loop runs.
        // Entries already decided against this exact list instance are skipped.
        pending.filter { it.reference !== current }.forEach { item ->
            item.reference = current
            if (!shows(current, item.id)) {
                decideAbsence(item, current)
            } else {
                checkLiveness(item)
            }
        }
    }

    private fun decideAbsence(item: Pending, current: List<T>) {
        val reloadAuthorities = catchUp
        if (reloadAuthorities == null) {
            pending.remove(item)
            item.fallback()
            return
        }
        // This bump also cancels the effect of a liveness check still in flight for the entry.
        item.checkGeneration += 1
        val generation = item.checkGeneration
        scope.launch {
            // Cancellation propagates; any other failure is logged and leaves the item pending.
            val settled: Result<Unit> = try {
                withContext(checkDispatcher) { reloadAuthorities() }
                Result.success(Unit)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            settled.onFailure { error ->
                Log.warn(
                    TAG,
                    "Catching up the id re-keys before a deleted item's fallback failed",
                    error,
                )
            }
            if (!pending.contains(item) || generation != item.checkGeneration) return@launch
            // A failed catch-up keeps the entry pending, and the next distinct list or remap tries
            // again.
            if (settled.isFailure) return@launch

            val refreshed = shown.value
            // The list changed during the catch-up, so the entry is judged against the newer list,
            // which may start another catch-up.
            if (refreshed !== current) {
                decide(item, refreshed)
                return@launch
            }
            // The same list is tested again because currentRemap may have changed during the
            // catch-up.
            if (shows(current, item.id)) {
                item.reference = current
                checkLiveness(item)
            } else {
                pending.remove(item)
                item.fallback()
            }
        }
    }

    private fun decide(item: Pending, current: List<T>) {
        // Setting the reference first stops onShown from deciding this entry twice for the same
        // list.
        item.reference = current
        when {
            !shows(current, item.id) -> decideAbsence(item, current)
            else -> checkLiveness(item)
        }
    }

    private class Pending(
        var id: String,
        var reference: List<*>,
        val fallback: () -> Unit,
    ) {
        var checkGeneration = 0
    }
}

private const val TAG = "DeletedItemFallback"
