/*
 * Persists LocalSettings as pretty-printed JSON in one file under the app data directory, or
 * dirOverride when given. load decodes the file, then derives the metered sync mode from the
 * legacy flag if the raw JSON lacks that key; save overwrites the whole file.
 */
package works.merc.keryx.app.data.local

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.platform.AppDirs
import works.merc.keryx.app.platform.FileIO

/**
 * Reads/writes `{appDataDir}/local_settings.json`. This file's
 * existence is what represents "first-time setup is done". If this
 * file is missing, the app must behave as if first-time setup hasn't
 * been completed.
 *
 * Missing or malformed files are treated as non-existent and return
 * default [LocalSettings]; the next save rewrites them.
 */
class LocalSettingsStore(
    private val dirOverride: String? = null,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    },
) {
    private val path: String
        get() = FileIO.join(dirOverride ?: AppDirs.appDataDir(), "local_settings.json")

    fun load(): LocalSettings {
        val text = FileIO.readText(path) ?: return LocalSettings()
        // runCatching also wraps the second parse inside the migration, so a failure there falls
        // back to defaults too.
        return runCatching { json.decodeFromString(LocalSettings.serializer(), text).withMeteredSyncModeMigrated(text) }
            .getOrDefault(LocalSettings())
    }

    /** Files without an explicit metered sync mode get one derived from the
     *  legacy `syncOnMeteredNetwork` flag; an explicitly stored mode always
     *  wins. */
    private fun LocalSettings.withMeteredSyncModeMigrated(rawText: String): LocalSettings {
        // The decoded object cannot tell a default from a stored value, so key presence is checked
        // on the raw JSON.
        val explicit = json.parseToJsonElement(rawText).jsonObject
            .containsKey(METERED_SYNC_MODE_KEY)
        if (explicit) return this
        return copy(
            meteredSyncModeId = MeteredSyncMode.resolve(
                storedId = null,
                legacySyncOnMetered = syncOnMeteredNetwork,
            ).id,
        )
    }

    fun save(settings: LocalSettings) {
        FileIO.writeText(path, json.encodeToString(LocalSettings.serializer(), settings))
    }

    // Only existence is checked, so a malformed file still counts as complete while load returns
    // defaults.
    fun isSetupComplete(): Boolean = FileIO.exists(path)

    private companion object {
        const val METERED_SYNC_MODE_KEY = "meteredSyncMode"
    }
}
