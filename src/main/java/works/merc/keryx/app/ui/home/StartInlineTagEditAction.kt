/*
 * Starts an inline edit by setting the shared edit target to a Feed target built from the captured
 * feed and tag ids, replacing any earlier target.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Tags

private class StartInlineTagEditAction(
    private val feed: Feeds,
    private val tag: Tags,
    private val inlineEdit: MutableState<InlineEditTarget?>,
) : () -> Unit {
    override fun invoke() {
        inlineEdit.value = InlineEditTarget.Feed(feed.id, tag.id)
    }
}
