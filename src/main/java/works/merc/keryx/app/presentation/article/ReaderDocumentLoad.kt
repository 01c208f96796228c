package works.merc.keryx.app.presentation.article

/** Upper bound on automatic reloads of a reader document. */
const val READER_DOCUMENT_RELOAD_LIMIT = 5

/**
 * Whether the document last pushed into the reader is confirmed on screen, and how many times
 * it was reloaded while unconfirmed. A reload is allowed until [READER_DOCUMENT_RELOAD_LIMIT].
 */
class ReaderDocumentLoad {
    /** True from a push until the document is confirmed. */
    var isPending: Boolean = false
        private set

    private var retries = 0

    /** A new document was pushed: it is pending, with no retries yet. */
    fun documentRequested() {
        isPending = true
        retries = 0
    }

    /** The pushed document was seen on screen. */
    fun documentConfirmed() {
        isPending = false
    }

    /** Whether the pending document may be reloaded once more. */
    fun documentMayBeLost(): Boolean = isPending && retries < READER_DOCUMENT_RELOAD_LIMIT

    /** A reload of the pending document starts. */
    fun retryStarted() {
        retries++
    }
}
