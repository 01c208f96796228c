/*
 * Holds which row is being edited inline and its unsaved text, both in Compose state so that
 * changes trigger recomposition.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class InlineEditState {
    private var targetState by mutableStateOf<InlineEditTarget?>(null)

    /** Switching to a different target discards the current draft. */
    var target: InlineEditTarget?
        get() = targetState
        set(value) {
            // Assigning the target it already holds keeps the draft.
            if (value == targetState) return
            targetState = value
            draft = null
        }

    var draft by mutableStateOf<String?>(null)
}
