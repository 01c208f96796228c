package works.merc.keryx.app.presentation

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** Safely project `this` `StateFlow` onto a new one of a different type. */
fun <S, T> StateFlow<S>.derived(areEquivalent: (T, T) -> Boolean = { a, b -> a == b }, transform: (S) -> T): StateFlow<T> =
    DerivedStateFlow(compute = { transform(value) }, changes = this.map(transform), areEquivalent)

/**
 * Returns true when the two lists are the same instance or are both empty.
 */
internal fun <T> sameListOrBothEmpty(
    old: List<T>,
    new: List<T>,
): Boolean = old === new || (old.isEmpty() && new.isEmpty())
