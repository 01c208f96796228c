/*
 * Derives the error text and commit flag for an inline name field from its trimmed text.
 */
package works.merc.keryx.app.presentation.home

/**
 * Validate the text in a rename/create inline field: trim it, run [blockingError],
 * and derive the error text plus whether the field may commit.
 *
 * A blank field without [allowBlank] shows no error and just won't commit; any
 * error from [blockingError] blocks the commit.
 */
fun inlineRenameValidation(
    text: String,
    allowBlank: Boolean,
    blockingError: (String) -> String?,
): InlineRenameValidation {
    val name = text.trim()
    // blockingError gets the trimmed name and is skipped for a blank field unless allowBlank is
    // set. For example, "  " without allowBlank gives error null and canCommit false.
    val error = if (allowBlank || name.isNotBlank()) blockingError(name) else null
    return InlineRenameValidation(error, canCommit = (allowBlank || name.isNotBlank()) && error == null)
}
