package works.merc.keryx.app.core

/**
 * Сервер не прошёл проверку как Nextcloud-сервер.
 * Конкретика — в [problem], человекочитаемая — в [message].
 */
class NextcloudServerException(
    val problem: NextcloudServerProblem,
    message: String,
) : KeryxException(message)
