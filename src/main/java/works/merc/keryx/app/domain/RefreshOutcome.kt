/*
 * Holds one refresh's result; results combine with +.
 */
package works.merc.keryx.app.domain

/**
 * What a feed-refresh stage accomplished.
 *
 * - [newArticleCount]: new articles found.
 * - [unreachable]: when outcomes are summed, this stays `true` only if both
 *   sides were unreachable; a partial outage yields `false`.
 */
data class RefreshOutcome(
    val newArticleCount: Int,
    val unreachable: Boolean,
) {
    /**
     * For example, (2, true) + (3, false) gives (5, false): counts add, and unreachable is ANDed.
     */
    operator fun plus(other: RefreshOutcome): RefreshOutcome =
        RefreshOutcome(
            newArticleCount = newArticleCount + other.newArticleCount,
            unreachable = unreachable && other.unreachable,
        )
}
