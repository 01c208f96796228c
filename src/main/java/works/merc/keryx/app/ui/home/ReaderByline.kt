package works.merc.keryx.app.ui.home

/** The subscription header's name and favicon; `null` parts when unknown. */
data class ReaderByline(val feedName: String?, val faviconUrl: String?)
