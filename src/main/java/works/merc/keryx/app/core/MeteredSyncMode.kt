/*
 * Holds the metered-connection background sync policy as a persisted string id, resolving stored
 * values and migrating an older boolean flag when the id is missing or unknown.
 */
package works.merc.keryx.app.core

/**
 * Режим фоновой синхронизации на тарифицируемых соединениях.
 *
 * Дефолт — [DELTAS_ONLY].
 *
 * @param id строковый идентификатор режима.
 */
enum class MeteredSyncMode(val id: String) {
    /** Никогда не использовать платное соединение для фоновой синхронизации. */
    NEVER("never"),

    /** Только дельты. */
    DELTAS_ONLY("deltas_only"),

    /** Любая фоновая синхронизация по платному соединению. */
    ALWAYS("always");

    companion object {
        /**
         * Default for new settings; resolve never falls back to it, only to ALWAYS or NEVER.
         */
        val DEFAULT: MeteredSyncMode = DELTAS_ONLY

        /**
         * Exact, case-sensitive match on id, so null or an unknown string such as "Always" yields
         * null.
         */
        fun fromId(id: String?): MeteredSyncMode? = entries.firstOrNull { it.id == id }

        /**
         * Резолюция хранимого значения. Если [storedId] не распознан, режим
         * выводится из старого флага: включён → [ALWAYS], иначе → [NEVER].
         */
        fun resolve(storedId: String?, legacySyncOnMetered: Boolean): MeteredSyncMode =
            fromId(storedId) ?: if (legacySyncOnMetered) ALWAYS else NEVER
    }
}
