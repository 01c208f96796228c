/*
 * Orders TransportFileName values by their fileName through compareValues, with equal names
 * comparing as zero.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncCompactUncheckedTransportFileNameComparator<T> : Comparator<TransportFileName> {
    override fun compare(a: TransportFileName, b: TransportFileName): Int = compareValues(a.fileName, b.fileName)
}
