package works.merc.keryx.app.core

/** App log, written to Android's log with the caller's tag. */
object Log {
    fun info(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.w(tag, message, throwable)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        android.util.Log.e(tag, message, throwable)
    }
}
