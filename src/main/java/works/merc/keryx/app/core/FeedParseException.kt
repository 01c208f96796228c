package works.merc.keryx.app.core

/** Формат фида не распознан. */
class FeedParseException(message: String) : KeryxException(message)
