/*
 * Wraps the view model's setMeteredSyncMode as a function value, so each chosen mode goes straight
 * to it.
 */
package works.merc.keryx.app.ui.settings

import works.merc.keryx.app.core.MeteredSyncMode

/** Metered-network sync-mode selection. */
internal class SetMeteredSyncModeFunction(private val receiver: SettingsViewModel) :
    Function1<MeteredSyncMode, Unit> {
    override fun invoke(mode: MeteredSyncMode) {
        receiver.setMeteredSyncMode(mode)
    }
}
