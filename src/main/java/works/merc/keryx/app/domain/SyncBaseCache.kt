package works.merc.keryx.app.domain

import kotlinx.serialization.json.Json

/**
 * The coverage of the bases this device has read, kept as JSON in the sync state (`ks_bases`)
 * so a later round need not download a base again to learn what it covers.
 */
internal object SyncBaseCache {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(bases: Collection<BaseCoverage>): String = json.encodeToString(bases.toList())

    /** The coverages by base file name; missing or unreadable text gives none. */
    fun decode(text: String?): Map<String, BaseCoverage> {
        if (text == null) return emptyMap()
        val bases = runCatching { json.decodeFromString<List<BaseCoverage>>(text) }.getOrNull()
        return bases.orEmpty().associateBy { it.name }
    }
}
