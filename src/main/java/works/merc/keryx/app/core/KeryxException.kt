/*
 * Sealed root of Keryx's user-facing errors; every subclass must sit in this package and module.
 */
package works.merc.keryx.app.core

/**
 * Базовый тип для осмысленных ошибок Keryx. Любая ошибка, которую нужно локализовать
 * и показать пользователю, наследуется от него.
 */
sealed class KeryxException(message: String) : Exception(message) {
    /**
     * Uses the subclass's simple name if message is null, and an empty string if that name is also
     * unavailable.
     */
    val messageText: String get() = message ?: this::class.simpleName.orEmpty()
}
