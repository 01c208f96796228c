/*
 * Presents a computed value as a StateFlow. Reading value runs compute every time. Collectors
 * receive the changes stream with consecutive equivalent items dropped.
 */
package works.merc.keryx.app.presentation

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Read-only `StateFlow<T>` whose value is computed on demand by [compute]. Collectors receive the
 * emissions of [changes], skipping those that [areEquivalent] considers unchanged.
 */
class DerivedStateFlow<T>(private val compute: () -> T, private val changes: Flow<T>, private val areEquivalent: (T, T) -> Boolean = { a: T, b: T -> a == b },) : StateFlow<T> {
    // Nothing is cached, so a read can differ from the item most recently emitted to collectors.
    override val value: T
        get() = this.compute()
    override val replayCache: List<T>
        get() = listOf(this.value)
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // The first emission always passes; after that, only items that areEquivalent judges
        // different from the previous one get through.
        this.changes.distinctUntilChanged(this.areEquivalent).collect(collector)
        awaitCancellation() // Never completes; returns type Nothing
    }
}
