/*
 * Holds per-feed favicon miss times. withFaviconMiss keeps only misses less than 86,400,000 ms
 * before at. For example, a miss at at−90,000,000 is dropped, and a new miss for the same feed
 * overwrites the old time.
 */
package works.merc.keryx.app.domain

// On-device record of when a feed's favicon fetch last missed.
interface FaviconMissStore {
    fun missedAt(feedId: String): Long?

    fun recordMiss(
        feedId: String,
        at: Long,
    )

    fun clearMiss(feedId: String)
}

// Pure blocklist transform: drops entries already older than the one-day
// window, then records the new miss at [at] (a refresh, not an addition).
fun withFaviconMiss(
    misses: Map<String, Long>,
    feedId: String,
    at: Long,
): Map<String, Long> =
    misses.filterValues { recordedAt -> at - recordedAt < 86_400_000L } +
        (feedId to at)
