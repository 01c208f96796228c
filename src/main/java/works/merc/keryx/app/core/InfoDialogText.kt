/*
 * Lists the informational messages that can be shown to the user; the three LOCAL_WRITE_FAILED
 * entries split one failure by cause, matching the BUSY, DISK_FULL and OTHER values of
 * LocalWriteFailureKind.
 */
package works.merc.keryx.app.core

/**
 * Вид информационного сообщения, показываемого пользователю.
 */
enum class InfoDialogText {
    TOKEN_STORAGE_FALLBACK,

    TOKEN_STORAGE_NOT_PERSISTED,

    APP_TRANSLOCATED,

    REFRESH_FAILED,

    /** Изменение не записалось локально — файл занят. */
    LOCAL_WRITE_FAILED_BUSY,

    /** То же, но на диске кончилось место. */
    LOCAL_WRITE_FAILED_DISK_FULL,

    /** То же, но причина не распозналась. */
    LOCAL_WRITE_FAILED_OTHER,
}
