/*
 * Turns a feed's error count and last error text into the problem shown in the UI, or null.
 */
package works.merc.keryx.app.domain

/**
 * Why a feed is flagged in the UI. [ERROR] is a fetch failure; [GONE] is a feed whose last
 * error is "gone". Null means healthy.
 */
enum class FeedFetchProblem { ERROR, GONE }

/**
 * The displayed problem state for a feed, derived from its error count ([errorCount]) and last
 * error ([lastError], "gone" for a dead feed).
 */
fun feedFetchProblem(
    errorCount: Long,
    lastError: String?,
): FeedFetchProblem? =
    when {
        // This check comes first, so a gone feed reports GONE whether errorCount is 0 or 5.
        lastError == "gone" -> FeedFetchProblem.GONE
        errorCount > 0 -> FeedFetchProblem.ERROR
        else -> null
    }
