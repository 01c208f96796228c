/*
 * The platform file dialogs on Android: the system's document picker (ACTION_OPEN_DOCUMENT) and
 * document creator (ACTION_CREATE_DOCUMENT), launched through the result launcher that the Activity
 * attaches. As with AndroidAuthorizationHost, calls run in the order attach, pick, then onResult or
 * detach, and one pick waits at a time.
 */
package works.merc.keryx.app.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred

/** A [FileSelector] over the system's document dialogs, shown by the attached Activity. */
object AndroidFileSelector : FileSelector {
    private var launcher: ActivityResultLauncher<Intent>? = null

    /** Kept across detach when retainPending is true, so a re-attached Activity can deliver the result. */
    private var pending: CompletableDeferred<Uri?>? = null

    /** Registers the Activity's launcher (a `StartActivityForResult` contract). */
    fun attach(launcher: ActivityResultLauncher<Intent>) {
        this.launcher = launcher
    }

    /** Drops the launcher. Unless [retainPending] is set, a waiting pick ends with nothing picked. */
    fun detach(retainPending: Boolean) {
        launcher = null
        if (!retainPending) {
            pending?.complete(null)
            pending = null
        }
    }

    /** Routes the dialog's result to the waiting pick. */
    fun onResult(result: ActivityResult) {
        pending?.complete(result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK })
        pending = null
    }

    override suspend fun pickOpenFile(request: OpenFileRequest): PickedFile? =
        pick(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, request.mimeTypes.toTypedArray()),
        )

    override suspend fun pickSaveFile(request: SaveFileRequest): PickedFile? =
        pick(
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request.mimeType)
                .putExtra(Intent.EXTRA_TITLE, request.suggestedName),
        )

    /** Shows [intent]'s dialog; null when none is attached, another pick waits, or the user cancels. */
    private suspend fun pick(intent: Intent): PickedFile? {
        val activeLauncher = launcher ?: return null
        if (pending != null) return null
        val deferred = CompletableDeferred<Uri?>()
        pending = deferred
        try {
            activeLauncher.launch(intent)
        } catch (throwable: Throwable) {
            if (pending === deferred) pending = null
            throw throwable
        }
        val uri = deferred.await() ?: return null
        return PickedFile(uri, displayName(uri) ?: uri.lastPathSegment)
    }

    private fun displayName(uri: Uri): String? =
        runCatching {
            AndroidAppContext.application.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
}
