/*
 * Validates a selection's filter target through the view model.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

internal fun HomeViewModel.validatedFilter(selection: FilterSelection): ArticleFilter = validateFilterTarget(selection.filter)
