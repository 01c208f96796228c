/*
 * Orders TransportFileName values by fileName with compareValues, and equal names compare as zero.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncReceiveTransportFileNameComparator2<T> : Comparator<TransportFileName> {
    override fun compare(a: TransportFileName, b: TransportFileName): Int = compareValues(a.fileName, b.fileName)
}
