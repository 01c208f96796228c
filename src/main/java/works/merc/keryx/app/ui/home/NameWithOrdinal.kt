/*
 * Formats a display name with an optional ordinal, using a localized string resource for the
 * combined form.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.presentation.home.OrdinalName
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.name_with_ordinal

/**
 * A [name] with its [ordinal] appended through the `name_with_ordinal` string resource.
 * A null ordinal yields the bare name.
 */
@Composable
fun nameWithOrdinal(name: String, ordinal: Int?): String = when (ordinal) {
    // A null ordinal skips the resource lookup; otherwise name and ordinal are passed as format
    // arguments in that order.
    null -> name
    else -> stringResource(Res.string.name_with_ordinal, name, ordinal)
}

/** Convenience overload over an [OrdinalName] [label]. */
@Composable
fun nameWithOrdinal(label: OrdinalName): String = nameWithOrdinal(label.name, label.ordinal)
