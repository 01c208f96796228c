/*
 * Reads the published re-key rows once and splits them into three old-to-new id maps by kind, for
 * IdRemaps to publish.
 */
@file:JvmName("IdRemapsKt")

package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.KeryxDatabase

/**
 * Builds an [IdRemap] from the published `sync_bookkeeping` id re-keys, one map per kind
 * (tag, folder, feed). Where an old id appears more than once, the last row wins.
 *
 * @return [IdRemap.EMPTY] when there are no published rows
 */
fun loadIdRemap(db: KeryxDatabase): IdRemap {
    // executeAsList runs the query synchronously on the calling thread.
    val rows =
        db.sync_bookkeepingQueries
            .idRemapPublished()
            .executeAsList()
    if (rows.isEmpty()) return IdRemap.EMPTY
    // Each kind filters the full row list, and rows of any other kind end up in no map.
    return IdRemap(
        tagIds =
            rows
                .filter { it.kind == "tag" }
                .associate { it.old_id to it.new_id },
        folderIds =
            rows
                .filter { it.kind == "folder" }
                .associate { it.old_id to it.new_id },
        feedIds =
            rows
                .filter { it.kind == "feed" }
                .associate { it.old_id to it.new_id },
    )
}
