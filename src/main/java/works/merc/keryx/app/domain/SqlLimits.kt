package works.merc.keryx.app.domain

/**
 * Limits of the SQLite in use: [maxVariables] is how many `?` parameters one statement may bind
 * (999 in older builds), so id lists are queried in chunks below it.
 */
data class SqlLimits(val maxVariables: Int = 999)
