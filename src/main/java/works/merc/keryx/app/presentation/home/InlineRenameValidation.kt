package works.merc.keryx.app.presentation.home

/** The error text under an inline rename/create field, and whether commit is allowed. */
data class InlineRenameValidation(val error: String?, val canCommit: Boolean)
