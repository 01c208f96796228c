/*
 * Keeps a state flow of the current NetworkCondition. The flow is seeded by reading the active
 * network at construction and then overwritten from two sources: the default-network callback and
 * a broadcast receiver for Data Saver changes. Both paths end in conditionOf, which combines the
 * metered capabilities with the restrict-background status as it stands at that moment, so every
 * update reflects both inputs.
 */
package works.merc.keryx.app.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.NetworkCondition

/**
 * Reports the active network's condition from [ConnectivityManager] callbacks: unmetered from
 * the network's capabilities, and restricted from the Data Saver's background-restriction
 * status, read again whenever that switch flips.
 *
 * The two arrive on different schedules, which is why the flow is fed from both: a Data Saver
 * flip changes no capability, and a capability change says nothing about Data Saver.
 */
class AndroidNetworkConditionMonitor(
    context: Context,
) : NetworkConditionMonitor {
    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * readCurrent runs here, during property initialization, and it uses connectivity, so
     * connectivity must be declared above this line.
     */
    private val state = MutableStateFlow(readCurrent())

    override val condition: Flow<NetworkCondition> = state.asStateFlow()

    override val supported: Boolean = true

    init {
        // A failing registration is logged rather than propagated.
        runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    // The capabilities handed to the callback are used directly rather than
                    // querying the active network again.
                    state.value = conditionOf(capabilities)
                }

                override fun onLost(network: Network) {
                    // After a loss, the state is re-read from whatever network is now active, and
                    // falls back to UNRESTRICTED if there is none.
                    state.value = readCurrent()
                }
            })
        }.onFailure { Log.warn(TAG, "Could not watch the default network: ${it.message}") }

        // This registration is not wrapped in runCatching, so a failure here propagates out of the
        // constructor. The receiver is registered as not exported.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    state.value = readCurrent()
                }
            },
            IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    private fun readCurrent(): NetworkCondition {
        // An exception from the connectivity service, no active network, or no capabilities for
        // that network all yield UNRESTRICTED.
        val active = runCatching {
            connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
        }
            .getOrNull()
            ?: return NetworkCondition.UNRESTRICTED
        return conditionOf(active)
    }

    private fun conditionOf(capabilities: NetworkCapabilities): NetworkCondition {
        // TEMPORARILY_NOT_METERED is only available from API 30 on.
        val unmetered =
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED))
        // The Data Saver status is read live on every call, so a capability callback also picks up
        // the current switch position.
        return NetworkCondition.of(
            unmetered = unmetered,
            dataSaverRequested =
                connectivity.restrictBackgroundStatus ==
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
        )
    }

    private companion object {
        const val TAG = "NetworkCondition"
    }
}
