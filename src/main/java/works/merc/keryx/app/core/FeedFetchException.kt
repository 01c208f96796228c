package works.merc.keryx.app.core

/**
 * Ошибка при загрузке фида. [statusCode] — HTTP-код ответа, если он известен;
 * [noResponse] — ответа не было вовсе.
 */
class FeedFetchException(
    message: String,
    val statusCode: Int? = null,
    val noResponse: Boolean = false,
) : KeryxException(message)
