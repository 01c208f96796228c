package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.Feeds

/** The title shown to the user: a non-blank custom override, else the cached title. */
fun Feeds.displayTitle(): String = custom_title?.ifBlank { null } ?: title
