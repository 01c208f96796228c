package works.merc.keryx.app.presentation.home

/**
 * Corner-radius ratio for favicons, giving them a barely-rounded rectangular look.
 */
const val FAVICON_CORNER_RADIUS_RATIO = 0.125f
