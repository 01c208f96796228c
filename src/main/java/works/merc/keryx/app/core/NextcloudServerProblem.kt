package works.merc.keryx.app.core

/**
 * Проблема на подключении к Nextcloud-серверу, локализованная в типизированный код.
 */
enum class NextcloudServerProblem {
    /** Адрес сервера не использует HTTPS. */
    HTTPS_REQUIRED,
    /** По адресу нет Nextcloud-сервера. */
    NOT_NEXTCLOUD,
    /** Сервер недоступен. */
    UNREACHABLE,
}
