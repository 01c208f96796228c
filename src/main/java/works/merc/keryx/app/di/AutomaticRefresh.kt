package works.merc.keryx.app.di

import kotlinx.coroutines.flow.first
import works.merc.keryx.app.domain.NetworkUsagePolicy
import works.merc.keryx.app.platform.NetworkConditionMonitor

/** Whether the current network condition allows an automatic refresh. */
suspend fun isAutomaticRefreshAllowed(monitor: NetworkConditionMonitor): Boolean =
    NetworkUsagePolicy.automaticRefreshAllowed(monitor.condition.first())
