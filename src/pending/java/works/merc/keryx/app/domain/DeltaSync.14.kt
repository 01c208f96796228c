package works.merc.keryx.app.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage

class DeltaSync(private val clock: Clock) {

    /**
     * Called with BEFORE_GC_DELETE and the file name just before every remote delete, for bases
     * and deltas alike; null skips the call.
     */
    var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: MutableMap<TransportFileName, CloudFileEntry>,
    ) {
        /**
         * A mutable copy of the delta keys, so names can be removed here without changing the
         * deltas map.
         */
        val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
    }

    /**
     * Delete remote bases that are dominated by another existing remote base, and deltas
     * that a surviving base covers before the cutoff.
     */
    private suspend fun collectGarbage(
        cloud: CloudStorage,
        listing: Listing,
        bases: List<BaseCoverage>,
    ) {
        // Caches presence per base name, so each base's metadata is fetched at most once per
        // collection; an Err or null result is cached as absent.
        val baseExists = mutableMapOf<String, Boolean>()

        // Cached check whether a base file is still present on the cloud.
        suspend fun exists(base: BaseCoverage): Boolean = baseExists.getOrPut(base.name) {
            val meta = cloud.metadata("/" + base.name)
            meta is Result.Ok && meta.value != null
        }

        val deletedBases = mutableSetOf<String>()
        // A base already deleted in this loop never counts as a dominator, so it cannot justify
        // deleting another base.
        for (victim in bases.sortedBy { it.name }) {
            // Checked before each remote call so a cancelled sync stops between deletions.
            currentCoroutineContext().ensureActive()
            val dominator = bases.firstOrNull {
                it.name !in deletedBases && it.dominates(victim)
            } ?: continue
            // Only the first matching dominator is checked; if it is absent remotely, the victim
            // is kept.
            if (!exists(dominator)) continue
            testHook?.invoke(SyncHookPoint.BEFORE_GC_DELETE, victim.name)
            // A failed delete only logs, so the victim stays in the listing, in the saved bases
            // and in survivingBases.
            when (val res = cloud.delete("/" + victim.name)) {
                is Result.Ok -> deletedBases += victim.name
                is Result.Err -> Log.warn("Sync", "GC: deleting base ${victim.name} failed: ${res.exception.message}")
            }
        }
        if (deletedBases.isNotEmpty()) {
            listing.bases.keys.removeAll { it.fileName in deletedBases }
            // Rewrites the stored base list without the bases deleted remotely.
            saveBases(loadBases().values.filter { it.name !in deletedBases })
        }

        // Only deltas covered more than 7 days ago are deleted.
        val coveredCutoff = clock.nowMillis() - 604_800_000L
        val survivingBases = bases.filter { it.name !in deletedBases }
        for (name in listing.deltaNames.sortedBy { it.fileName }) {
            currentCoroutineContext().ensureActive()
            // Takes the first surviving base that covers this delta before the cutoff.
            val coverer = survivingBases.firstOrNull { it.coveredBefore(name, coveredCutoff) } ?: continue
            if (!exists(coverer)) continue
            testHook?.invoke(SyncHookPoint.BEFORE_GC_DELETE, name.fileName)
            val res = cloud.delete("/" + name.fileName)
            // A failed delta delete is logged and the loop moves on to the next name.
            if (res is Result.Err) {
                Log.warn("Sync", "GC: deleting delta $name failed: ${res.exception.message}")
            }
        }
    }
}
