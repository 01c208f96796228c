/*
 * Shows an icon with a numeric count badge, or on its own a count badge, drawing the badge only
 * for a positive count.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.DrawableResource

@Composable
public fun KeryxBadgedIcon(icon: DrawableResource, contentDescription: String, count: Int) {
    BadgedBox(
        badge = {
            if (count > 0) {
                // A count of zero or less leaves the badge slot empty, so BadgedBox shows only the
                // icon.
                Badge {
                    Text(text = "$count")
                }
            }
        },
    ) {
        KeryxIcon(icon, contentDescription)
    }
}

/** The count badge on an icon; nothing for zero or less. */
@Composable
fun KeryxCountBadge(count: Int) {
    if (count > 0) Badge { Text(text = "$count") }
}
