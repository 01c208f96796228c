/*
 * Orders BaseCoverage values by name through compareValues, which puts a null before any non-null
 * value.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncCollectGarbageBaseCoverageComparator<T> : Comparator<BaseCoverage> {
    override fun compare(a: BaseCoverage, b: BaseCoverage): Int = compareValues(a.name, b.name)
}
