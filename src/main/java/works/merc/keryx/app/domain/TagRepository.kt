package works.merc.keryx.app.domain

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.data.local.db.WatchAllActive

/**
 * Tags and their links to feeds. A tag's id derives from its name, as a folder's does; a removed
 * link or a deleted tag stays as a tombstone, so the removal syncs.
 */
class TagRepository(
    private val db: KeryxDatabase,
    private val clock: Clock,
    private val pendingWrites: PendingLocalWrites,
) {
    private val queries get() = db.tagsQueries

    /** The live tags. */
    val tags: Flow<List<Tags>> = queries.watchAll().asFlow().mapToList(Dispatchers.IO)

    /** Feed id to the ids of its live tags. */
    val feedTagIds: Flow<Map<String, Set<String>>> =
        db.feed_tagsQueries.watchAllActive().asFlow().mapToList(Dispatchers.IO).map(::groupTagIdsByFeed)

    /** Creates tag [name], or brings back a deleted one of that name with [color]; returns its id. */
    fun createTag(name: String, color: String?): String = pendingWrites.writing {
        db.transactionWithResult {
            val now = clock.nowMillis()
            queries.insertIfNameAbsent(IdGenerator.tagId(name), IdGenerator.newId(), name, color, now)
            queries.getByName(name).executeAsList().firstOrNull { it.deleted_at == null }?.id ?: run {
                queries.reactivateByName(now, color, name)
                queries.getByName(name).executeAsList().first { it.deleted_at == null }.id
            }
        }
    }

    fun createTagAndAttach(name: String, color: String?, feedId: String) {
        db.transaction { setFeedTag(feedId, createTag(name, color), attached = true) }
    }

    fun renameTag(id: String, name: String) {
        pendingWrites.writing { queries.updateName(name, clock.nowMillis(), id) }
    }

    fun setTagColor(id: String, color: String?) {
        pendingWrites.writing { queries.updateColor(color, clock.nowMillis(), id) }
    }

    fun deleteTag(id: String) {
        pendingWrites.writing {
            val now = clock.nowMillis()
            queries.softDelete(now, now, id)
        }
    }

    /** Attaches tag [tagId] to feed [feedId], or detaches it. */
    fun setFeedTag(feedId: String, tagId: String, attached: Boolean) {
        pendingWrites.writing {
            val now = clock.nowMillis()
            db.feed_tagsQueries.upsert(feedId, tagId, if (attached) null else now, now)
        }
    }
}

/**
 * Fan out raw `feed_tags` edges ([WatchAllActive] rows) into a
 * `feed id -> tag ids` map. Only feeds that appear in [rows] get an entry.
 */
fun groupTagIdsByFeed(rows: List<WatchAllActive>): Map<String, Set<String>> =
    rows.groupBy { it.feed_id }.mapValues { (_, v) -> v.map { it.tag_id }.toSet() }
