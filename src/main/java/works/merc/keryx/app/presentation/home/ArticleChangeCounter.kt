/*
 * Adds one per call whatever the tick, so count 2 with any tick returns 3.
 */
package works.merc.keryx.app.presentation.home

/**
 * Step of `articleChangeSignal`: counts one more change per upstream emission.
 * The tick value itself is ignored.
 */
internal class ArticleChangeCounter {
    suspend operator fun invoke(count: Int, tick: Long): Int = count + 1
}
