/*
 * Ends inline editing by setting the shared edit-target holder to null, without saving anything.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

/** Leave edit mode without committing. */
internal class ClearInlineEdit(
  private val inlineEditDelegate: MutableState<InlineEditTarget?>,
) : () -> Unit {
  override fun invoke() {
    inlineEditDelegate.value = null
  }

}
