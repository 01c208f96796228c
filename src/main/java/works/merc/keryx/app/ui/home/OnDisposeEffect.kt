package works.merc.keryx.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] that clears the text-input focus by passing null to the callback on dispose.
 */
private class OnDisposeEffect(
    private val onTextInputFocusChange: (Any?) -> Unit
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        onTextInputFocusChange(null)
    }
}
