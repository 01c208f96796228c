package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles

/**
 * Whether the row at [cursor] reads as unread. Once [article] is that row, its read flag decides;
 * otherwise only a pending intent to mark it unread ([pendingRead] == false) makes it unread.
 * Without a [cursor] the row is never unread.
 */
fun isShownUnread(
  article: Articles?,
  cursor: String?,
  pendingRead: Boolean? = null,
): Boolean =
  when {
    // With no open row there is nothing to show as unread, whatever intent is pending.
    cursor == null -> false
    // The live article already is the open row.
    article != null && article.id == cursor -> article.is_read == 0L
    // Not reflected yet: only a pending mark-unread intent counts.
    else -> pendingRead == false
  }
