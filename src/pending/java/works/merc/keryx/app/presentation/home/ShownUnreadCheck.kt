package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles

internal class ShownUnreadCheck {
  /**
   * nowMs goes to pendingReadIntent to choose which intent, if any, applies.
   */
  operator fun invoke(article: Articles, articleId: String, nowMs: Long, intents: Map<String, ReadIntent>): Boolean =
    isShownUnread(article, articleId, pendingReadIntent(intents, articleId, nowMs))
}
