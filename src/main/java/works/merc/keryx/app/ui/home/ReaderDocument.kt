package works.merc.keryx.app.ui.home

/**
 * The reader's WebView document: the rendered HTML, its body and the article URL, if any.
 */
internal data class ReaderDocument(val html: String, val body: String, val articleUrl: String?)
