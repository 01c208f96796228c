/*
 * Orders TransportFileName values by fileName through compareValues, so two equal names compare as
 * zero.
 */
package works.merc.keryx.app.domain

import kotlin.comparisons.compareValues

private class DeltaSyncCollectGarbageTransportFileNameComparator<T> : Comparator<TransportFileName> {
    override fun compare(a: TransportFileName, b: TransportFileName): Int = compareValues(a.fileName, b.fileName)
}
