/*
 * Orders TransportFileName values by fileName using compareValues, where matching names compare as
 * zero.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncFetchDeltasTransportFileNameComparator<T> : Comparator<TransportFileName> {
    override fun compare(a: TransportFileName, b: TransportFileName): Int = compareValues(a.fileName, b.fileName)
}
