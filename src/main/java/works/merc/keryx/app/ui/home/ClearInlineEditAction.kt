/*
 * Ends an inline edit by setting the shared edit target back to null.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

private class ClearInlineEditAction(
    private val inlineEdit: MutableState<InlineEditTarget?>,
) : () -> Unit {
    override fun invoke() {
        inlineEdit.value = null
    }
}
