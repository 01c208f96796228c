package works.merc.keryx.app.core

/**
 * Причина, из-за которой запись в локальное хранилище не удалась.
 */
enum class LocalWriteFailureKind {
    /** Файл заблокирован другим процессом. */
    BUSY,

    /** На диске хранилища кончилось место. */
    DISK_FULL,

    /** Причина не распозналась. */
    OTHER,
}
