/*
 * Orders TransportFileName values by fileName via compareValues, so identical names give a zero
 * result.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncReceiveTransportFileNameComparator1<T> : Comparator<TransportFileName> {
    override fun compare(a: TransportFileName, b: TransportFileName): Int = compareValues(a.fileName, b.fileName)
}
