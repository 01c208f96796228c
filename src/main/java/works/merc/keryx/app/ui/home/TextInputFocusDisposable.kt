/*
 * When the owning effect is disposed, it passes null to the focus callback instead of true or
 * false.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

private class TextInputFocusDisposable(private val onTextInputFocusChange: (Boolean?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onTextInputFocusChange(null)
    }
}
