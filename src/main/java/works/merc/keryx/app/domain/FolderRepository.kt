package works.merc.keryx.app.domain

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.KeryxDatabase

/**
 * Folders of the feed list. A folder's id derives from its name, so creating a name that exists
 * (or existed) yields that folder; deleting one leaves a tombstone, and its feeds fall back to
 * the top level.
 */
class FolderRepository(
    private val db: KeryxDatabase,
    private val clock: Clock,
    private val pendingWrites: PendingLocalWrites,
    private val feedRepository: FeedRepository,
) {
    private val queries get() = db.foldersQueries

    /** The live folders, in feed-list order. */
    val folders: Flow<List<Folders>> = queries.watchAll().asFlow().mapToList(Dispatchers.IO)

    /** Creates folder [name] at the end, or brings back a deleted one of that name; returns its id. */
    fun createFolder(name: String): String = pendingWrites.writing {
        db.transactionWithResult {
            val now = clock.nowMillis()
            queries.insertIfNameAbsent(IdGenerator.folderId(name), IdGenerator.newId(), name, now)
            val named = queries.getByName(name).executeAsList()
            named.firstOrNull { it.deleted_at == null }?.id ?: run {
                queries.reactivateByName(now, name)
                queries.getByName(name).executeAsList().first { it.deleted_at == null }.id
            }
        }
    }

    fun createFolderAndMoveFeed(name: String, feedId: String) {
        db.transaction { feedRepository.moveFeed(feedId, createFolder(name)) }
    }

    /** Renames folder [id]. */
    fun updateFolder(id: String, name: String) {
        pendingWrites.writing { queries.updateName(name, clock.nowMillis(), id) }
    }

    fun deleteFolder(id: String) {
        pendingWrites.writing {
            val now = clock.nowMillis()
            queries.softDelete(now, now, id)
        }
    }

    /** Moves folder [draggedId] before [targetId], or to the end when it is null. */
    fun reorderFolders(draggedId: String, targetId: String?) {
        pendingWrites.writing {
            db.transaction {
                val rows = queries.orderForReorder(draggedId, targetId).executeAsList()
                val dragged = rows.firstOrNull { it.is_dragged == 1L } ?: return@transaction
                val newOrder = reorderIds(rows.map { it.id }, dragged.id, rows.firstOrNull { it.is_target == 1L }?.id)
                val now = clock.nowMillis()
                val previous = rows.associate { it.id to it.sort_order }
                newOrder.forEachIndexed { index, id ->
                    if (previous[id] != index.toLong()) queries.updateSortOrder(index.toLong(), now, id)
                }
            }
        }
    }
}
