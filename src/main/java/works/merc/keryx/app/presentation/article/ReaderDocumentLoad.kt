package works.merc.keryx.app.presentation.article

/** Upper bound on automatic reloads of a reader document. */
const val READER_DOCUMENT_RELOAD_LIMIT = 5
