/*
 * Keeps cloud credentials as JSON in a plaintext file in the app's data directory: the fallback
 * for devices, and hosts, without a secure key store.
 */
package works.merc.keryx.app.data.cloud

import java.io.File
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.platform.AppDirs

/** The plaintext fallback file that holds [type]'s credentials. */
fun fallbackTokenFileName(type: CloudStorageType): String = "cloud-tokens-${type.id}.json"

/**
 * [TokenStorage] in the file [fileName] under [dir]. A save writes a temporary file first and
 * renames it over the old one, so a crash never leaves half a file.
 */
class FileTokenStorage(
    private val fileName: String,
    private val dir: () -> String = { AppDirs.appDataDir() },
    private val json: Json = Json { ignoreUnknownKeys = true },
) : TokenStorage {
    private val file: File get() = File(dir(), fileName)

    override fun save(credentials: CloudCredentials): TokenSaveOutcome = try {
        val temp = File(dir(), "$fileName.tmp")
        temp.writeText(json.encodeToString(CloudCredentials.serializer(), credentials))
        check(temp.renameTo(file) || (file.delete() && temp.renameTo(file))) { "Could not replace $fileName" }
        TokenSaveOutcome.PLAINTEXT_FILE
    } catch (e: Exception) {
        Log.warn(TOKEN_STORAGE_LOG_TAG, "Could not write $fileName", e)
        TokenSaveOutcome.NOT_PERSISTED
    }

    override fun load(): CloudCredentials? = try {
        file.takeIf { it.exists() }?.let { json.decodeFromString(CloudCredentials.serializer(), it.readText()) }
    } catch (e: Exception) {
        Log.warn(TOKEN_STORAGE_LOG_TAG, "Could not read $fileName", e)
        null
    }

    override fun clear(): TokenClearOutcome =
        if (!file.exists() || file.delete()) TokenClearOutcome.CLEARED else TokenClearOutcome.DATA_MAY_REMAIN
}
