package works.merc.keryx.app.data.local

import works.merc.keryx.app.data.local.db.Articles

/** The visibility rule the article queries use: live, or tombstoned but still starred. */
fun Articles.isVisible(): Boolean = deleted_at == null || is_starred == 1L
