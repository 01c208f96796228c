package works.merc.keryx.app.ui.home

/** Localized strings the reader screen shell needs. */
internal data class ReaderStrings(
  val noTitleText: String,
  val noContentText: String,
  val openInBrowserTooltip: String,
)
