package works.merc.keryx.app.platform

import kotlinx.coroutines.flow.Flow
import works.merc.keryx.app.core.NetworkCondition

/** Reports the cost of the current network connection as it changes. */
interface NetworkConditionMonitor {
    /** The current condition, then each change. */
    val condition: Flow<NetworkCondition>

    /** Whether this platform reports real conditions (else the condition never changes). */
    val supported: Boolean

    /** [condition], as a function to hand on. */
    fun observe(): Flow<NetworkCondition> = condition
}

/** The monitor of this platform: Android's connectivity service. */
fun platformNetworkConditionMonitor(): NetworkConditionMonitor = AndroidNetworkConditionMonitor(AndroidAppContext.application)
