/*
 * When the effect is disposed, it reports that text input focus is gone by calling the callback
 * with null.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

private class TextInputFocusDisposable(
  private val onTextInputFocusChange: (Any?) -> Unit,
) : DisposableEffectResult {
  override fun dispose(): Unit {
          onTextInputFocusChange(null)
        }
}
