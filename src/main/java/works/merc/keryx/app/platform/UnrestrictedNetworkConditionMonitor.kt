/*
 * Gives a fixed network answer: unsupported and always unrestricted.
 */
package works.merc.keryx.app.platform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import works.merc.keryx.app.core.NetworkCondition

/**
 * [NetworkConditionMonitor] for targets with no network constraints worth
 * modeling: unsupported, fixed at [NetworkCondition.UNRESTRICTED].
 */
object UnrestrictedNetworkConditionMonitor : NetworkConditionMonitor {
    override val supported: Boolean = false
    /**
     * flowOf emits this single value once and then completes, so collectors never observe a
     * change.
     */
    override val condition: Flow<NetworkCondition> = flowOf(NetworkCondition.UNRESTRICTED)
}
