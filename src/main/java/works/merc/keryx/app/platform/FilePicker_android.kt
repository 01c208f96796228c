/*
 * Reads an Android content URI into a UTF-8 string through the application's content resolver,
 * logging and returning null on failure.
 */
package works.merc.keryx.app.platform

import android.net.Uri
import works.merc.keryx.app.core.Log

private const val TAG = "AndroidFilePicker"

/** Reads the text of a `content://` document; null when it can't be opened or read. */
suspend fun readTextFromUri(uri: Uri): String? =
    runCatching {
        // A null stream from openInputStream also yields null, without a log entry.
        AndroidAppContext.application.contentResolver.openInputStream(uri)?.use { stream ->
            stream.readBytes().decodeToString()
        }
    }.onFailure { Log.warn(TAG, "Failed to read from $uri", it) }.getOrNull()

/** Writes [text] as UTF-8 into a `content://` document; false when it can't be opened or written. */
suspend fun writeTextToUri(uri: Uri, text: String): Boolean =
    runCatching {
        AndroidAppContext.application.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
            stream.write(text.encodeToByteArray())
        } != null
    }.onFailure { Log.warn(TAG, "Failed to write to $uri", it) }.getOrDefault(false)
