package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles

/** Whether the selected article shows as unread, given any pending read intent for it. */
fun isSelectedArticleShownUnread(
    articles: Articles,
    articleId: String,
    pendingSinceMs: Long,
    intents: Map<String, ReadIntent>,
): Boolean =
    isShownUnread(
        articles,
        articleId,
        pendingReadIntent(intents, articleId, pendingSinceMs),
    )
