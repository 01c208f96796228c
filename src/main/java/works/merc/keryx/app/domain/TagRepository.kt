package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.WatchAllActive

/**
 * Fan out raw `feed_tags` edges ([WatchAllActive] rows) into a
 * `feed id -> tag ids` map. Only feeds that appear in [rows] get an entry.
 */
fun groupTagIdsByFeed(rows: List<WatchAllActive>): Map<String, Set<String>> =
    rows.groupBy { it.feed_id }.mapValues { (_, v) -> v.map { it.tag_id }.toSet() }
