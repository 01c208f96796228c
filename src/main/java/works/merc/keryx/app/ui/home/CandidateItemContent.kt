/*
 * Builds each lazy-list row by looking up the link at the given index and checking its URL against
 * selectedCandidates. Checkbox changes go back out through onToggleCandidate with the link's URL
 * and the new state. The row keeps no state of its own: it redraws only from the items list and
 * selection set it was built with.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.DiscoveredFeedLink
import works.merc.keryx.app.core.DiscoveredFeedType
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_add_feed_type_atom
import works.merc.keryx.app.resources.home_add_feed_type_rss
import works.merc.keryx.app.ui.common.FlatCheckbox

// One row of the discovered-feed list: a checkbox, the title (or the URL when
// untitled) and, if known, the feed type.
class CandidateItemContent(
    private val items: List<DiscoveredFeedLink>,
    private val selectedCandidates: Set<String>,
    private val onToggleCandidate: (String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws from the list lookup.
        val current = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection is matched by URL string, so two links that share a URL check and uncheck
            // together.
            val isChecked = current.url in selectedCandidates
            // Remembered per callback and link, so the checkbox gets the same lambda instance
            // across recompositions until either of them changes.
            val handleCheckedChanged = remember(onToggleCandidate, current) {
                CandidateToggleAction(onToggleCandidate = onToggleCandidate, link = current)
            }
            FlatCheckbox(
                checked = isChecked,
                onCheckedChange = handleCheckedChanged,
                modifier = Modifier.padding(top = 8.dp, end = 12.dp, bottom = 8.dp),
            )
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = current.title ?: current.url,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null type yields no label, and then the second text line is left out entirely;
                // for example, a link whose type is null shows only its title or URL.
                val typeLabel = when (current.type) {
                    DiscoveredFeedType.Rss -> stringResource(Res.string.home_add_feed_type_rss)
                    DiscoveredFeedType.Atom -> stringResource(Res.string.home_add_feed_type_atom)
                    null -> null
                }
                if (typeLabel != null) {
                    Text(
                        text = typeLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
