/*
 * Tracks the newest write generation per article id, so a finishing write can tell whether a later
 * write to the same id superseded it. Callers stamp ids before writing, check isLatest on
 * completion and release with the same generation; remap carries claims over to new ids.
 */
package works.merc.keryx.app.presentation.home

/**
 * A claim ledger for one mutation kind. Each call to [stamp] advances a monotone counter
 * and records that counter as the latest generation for every given article id. An entry
 * is dropped by [release] only when the released generation is still that id's latest,
 * so entries live only while their id has writes outstanding.
 */
class ArticleWriteGenerations {
    /**
     * Pre-incremented from 0, so minted generations start at 1.
     */
    private var last = 0L
    private val latest = HashMap<String, Long>()

    /** Mints a fresh generation claiming [ids] as each one's latest; returns the generation. */
    fun stamp(ids: Collection<String>): Long {
        val g = ++last
        ids.forEach { latest[it] = g }
        return g
    }

    /** Whether [id]'s latest outstanding generation is [generation]. */
    fun isLatest(id: String, generation: Long): Boolean = latest[id] == generation

    /**
     * Moves every outstanding claim from an old id to its new id ([moved] maps old to new),
     * keeping its generation. If the new id already holds a claim, the larger generation wins.
     * Ids without a claim are skipped. [last] is not advanced.
     */
    fun remap(moved: Map<String, String>) {
        for ((oldId, newId) in moved) {
            val g = latest.remove(oldId) ?: continue // no outstanding claim: nothing to move
            // A missing newId counts as 0, so the moved claim lands; if newId holds 5 and oldId
            // held 3, 5 stays.
            if ((latest[newId] ?: 0L) < g) latest[newId] = g
        }
    }

    /**
     * Drops the claim of each of [ids] whose latest generation is still [generation];
     * newer claims stay.
     */
    fun release(ids: Collection<String>, generation: Long) {
        for (id in ids) if (latest[id] == generation) latest.remove(id)
    }
}
