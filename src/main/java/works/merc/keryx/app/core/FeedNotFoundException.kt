package works.merc.keryx.app.core

/**
 * Фид по указанному URL не найден. [isGone] — источник убран окончательно.
 */
class FeedNotFoundException(
    message: String,
    val isGone: Boolean = false,
) : KeryxException(message)
