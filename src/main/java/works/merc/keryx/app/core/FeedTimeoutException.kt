package works.merc.keryx.app.core

/** Таймаут запроса фида. */
class FeedTimeoutException : KeryxException("Feed request timed out")
